package com.valrefen.upp.variable;

/**
 * The device variables the driver reads or writes, by their numeric id.
 */
public enum KnownVariableId {
    USER_VARIABLE_1(1),
    USER_VARIABLE_2(2),
    USER_VARIABLE_3(3),
    USER_VARIABLE_4(4),
    USER_VARIABLE_5(5),
    DATE_MMDDYY(203),
    TIME_HHMMSS(204),
    ORIGINAL_APP_NAME(100),
    ESSP_PROFILE_ID(802),
    /** Answers with the injected keys, one "KSN_n=..." or "KCV_..." line each. */
    SMID_STATUS(810);

    private final short id;

    KnownVariableId(final int id) {
        this.id = (short) id;
    }

    public short getId() {
        return id;
    }
}
