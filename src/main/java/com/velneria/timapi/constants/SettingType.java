package com.velneria.timapi.constants;

/**
 * Identifies the different setting types.
 */
public enum SettingType
{
    /**
     * Display brightness between 0 and 100%.<br>
     * Permitted values are between 0 and 100 (percent).
     * The brightness of the TIM-Display can be set.
     * The supported range is relative to the total range that the device
     * is capable to reproduce.
     */
    DISPLAY_BRIGHTNESS,

    /**
     * Display contrast between 0 and 100%.<br>
     * Permitted values are between 0 and 100 (percent).
     * The contrast of the TIM-Display can be set.
     * The supported range is relative to the total range that the device
     * is capable to reproduce.
     */
    DISPLAY_CONTRAST,

    /**
     * Keypad tone off (false) or on (true).<br>
     * Booleanvalues:<br>
     * Value=”true”  - TIM performs tone feedback on keypad inputs.<br>
     * Value=”false” - TIM does not perform tone feedback on
     * keypad inputs.<br>
     */
    KEYPAD_TONES,

    /**
     * Alert tone off (false) or on (true)<br>
     * Booleanvalues:<br>
     *Value=”true”  - TIM performs tone feedback for warnings
     *and errors.<br>
     *Value=”false” - TIM does not perform tone feedback for warnings
     *and errors.<br>
     */
    ALERT_TONES,

    /**
     * Set the currently selected language.<br>
     * The available choices are set in language IDs in 
     * ISO 639-1.<br>
     */
    LANGUAGE,

    /**
     * The current power management mode.<br>
     * The available choices for the value are:<br>
     * NORMAL                   - Normal power consumption<br>
     * POWER_SAVE               - Power save mode 1<br>
     * ADVANCED_POWER_SAVE      - Power save mode 2<br>
     * PERIODIC_MESSAGE_SUPPRESSED - OS periodic messages completely
     * suppressed<br>
     */
    POWER_MANAGEMENT_MODE,

}
