/*
 * Maps each named device build variant to a fixed label string, which is set once by the
 * constructor and read through the public label field or getLabel().
 */
package com.cybetra.homesdk.otaManager;

public enum AndroidVersion {

    ANDROID_Q1_GMS_PERF ( "i4_in15_std_android-12"),

    ANDROID_Q1_AOSP_PERF ( "i4_in15_std_aosp_android"),

    ANDROID_Q1_GMS_VAL ( "i4_in15_value_android-12"),

    ANDROID_Q1_AOSP_VAL ( "i4_in15_value_aosp_android-12"),

    ANDROID_Q_GMS_PERF ( "i4_in15_std"),

    ANDROID_Q_AOSP_PERF ( "i4_in15_std_aosp"),

    ANDROID_Q_GMS_VAL ( "i4_in15_value"),

    ANDROID_Q_AOSP_VAL ( "i4_in15_value_aosp"),

    ANDROID_OREO_AOSP ( "I-SERIES-3.0-STD_10_8.1_AOSP_G-SENSOR_PANEL-20_WW"),

    ANDROID_OREO_GMS ( "I-SERIES-3.0-STD_15_8.1_GMS_G-SENSOR_PANEL-30_WW"),

    ANDROID_NOGUAT_AOSP ( "I-SERIES-2.0-STD_10_7.1.2_G-SENSOR_PANEL-20"),

    /**
     * This constant has the same label as ANDROID_NOGUAT_AOSP, so a lookup by label alone cannot
     * tell the two apart.
     */
    ANDROID_KITKAT_AOSP ( "I-SERIES-2.0-STD_10_7.1.2_G-SENSOR_PANEL-20"),

    ANDROID_7_INCH_PAY ( "i-series_payment_7inch"),

    ANDROID_M100 ( "m100_no-bcr_wifi"),;

    public final String label;

    AndroidVersion(String label){
        this.label = label;
    }

    public String getLabel() {
        return label;
    }


}
