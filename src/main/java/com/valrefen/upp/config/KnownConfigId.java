/*
 * Lists the device configuration values by a fixed group and index, and tags each one with the
 * block ConfigRequestHelper files it under. Declaration order matters:
 * ConfigRequestHelper.configMap lists each block's ids in the order they appear here, so
 * reordering constants changes the element order of a block read. The request builders serialize
 * getGroup and getIndex, each padded to four digits.
 */
package com.valrefen.upp.config;

/**
 * The device configuration values the driver reads or writes, each at its group and index. The
 * EMV AID settings form one block, EMV_AID_1 to EMV_AID_32 in order.
 */
public enum KnownConfigId implements ConfigId {
    /**
     * Groups are not contiguous in this list: ids of groups 1, 7, 19, 30 and 91 are spread through
     * the GENERAL block, and only group and index decide which device value is addressed.
     */
    ENCRYPTION_METHOD(91, 1, BlockId.GENERAL),
    CONTACTLESS_MODE(19, 1, BlockId.GENERAL),
    EMV_ENABLED(19, 2, BlockId.GENERAL),
    CARD_1(11, 1, BlockId.GENERAL),
    CARD_2(11, 2, BlockId.GENERAL),
    CARD_3(11, 3, BlockId.GENERAL),
    CARD_4(11, 4, BlockId.GENERAL),
    TERMINAL_COUNTRY(1, 1, BlockId.GENERAL),
    INTERAC_ENABLED_FLAG(19, 3, BlockId.GENERAL),
    VAR01_MAX_BAD_CARD_READS(30, 1, BlockId.GENERAL),
    VAR02_DISPLAY_ENTER_CARD_MODE(30, 2, BlockId.GENERAL),
    VAR03_AMEX_PIN_KEY_MAPPING(30, 3, BlockId.GENERAL),
    VAR04_BIN_SERVICE_CODE_MASKS(30, 4, BlockId.GENERAL),
    VAR06_EMV_DEBIT_AID_LIST(30, 6, BlockId.GENERAL),
    VAR08_INTERAC_HOST_SUPPORT_CLASS(30, 8, BlockId.GENERAL),
    VAR09_AID_AUTO_SELECTION_LIST(30, 9, BlockId.GENERAL),
    VAR13_MULTI_SENSORY_CHIME_CONFIGS(30, 13, BlockId.GENERAL),
    DEFAULT_LANGUAGE(1, 2, BlockId.GENERAL),
    LANGUAGE_COUNT(1, 3, BlockId.GENERAL),
    OFFLINE_ADVERTISING(7, 1, BlockId.GENERAL),
    BARCODE_DEVICE_TYPE(7, 2, BlockId.GENERAL),
    ENABLE_EXTERNAL_AID_SELECTION(19, 4, BlockId.GENERAL),
    OPTIMIZED_QUICK_CHIP(19, 5, BlockId.GENERAL),
    OPTIMIZED_QUICK_CHIP_SUSPEND_STEPS(19, 6, BlockId.GENERAL),
    OPTIMIZED_QUICK_CHIP_STATUS_UPDATE_STEPS(19, 7, BlockId.GENERAL),
    CLESS_DEF_SUSPEND_STEP_LIST(19, 8, BlockId.GENERAL),
    PIN_ENCRYPTION_KEY_INDEX(91, 2, BlockId.GENERAL),
    UTF8_ENCODING_ENABLED(1, 4, BlockId.GENERAL),
    DISPLAY_ENTER_CARD(7, 3, BlockId.GENERAL),
    ON_DEMAND_MODE(7, 4, BlockId.GENERAL),
    CLESS_APPROVAL_DECLINE_MESSAGE(7, 5, BlockId.GENERAL),
    AFTER_APPROVAL_DECLINE_DISPLAY(7, 6, BlockId.GENERAL),
    /**
     * EMV_AID_n sits at group 20, index n, so the 32 slots run from 20:1 to 20:32. Each value is
     * parsed by EmvAidConfig, where an empty value is an unused slot.
     */
    EMV_AID_1(20, 1, BlockId.EMV_AID),
    EMV_AID_2(20, 2, BlockId.EMV_AID),
    EMV_AID_3(20, 3, BlockId.EMV_AID),
    EMV_AID_4(20, 4, BlockId.EMV_AID),
    EMV_AID_5(20, 5, BlockId.EMV_AID),
    EMV_AID_6(20, 6, BlockId.EMV_AID),
    EMV_AID_7(20, 7, BlockId.EMV_AID),
    EMV_AID_8(20, 8, BlockId.EMV_AID),
    EMV_AID_9(20, 9, BlockId.EMV_AID),
    EMV_AID_10(20, 10, BlockId.EMV_AID),
    EMV_AID_11(20, 11, BlockId.EMV_AID),
    EMV_AID_12(20, 12, BlockId.EMV_AID),
    EMV_AID_13(20, 13, BlockId.EMV_AID),
    EMV_AID_14(20, 14, BlockId.EMV_AID),
    EMV_AID_15(20, 15, BlockId.EMV_AID),
    EMV_AID_16(20, 16, BlockId.EMV_AID),
    EMV_AID_17(20, 17, BlockId.EMV_AID),
    EMV_AID_18(20, 18, BlockId.EMV_AID),
    EMV_AID_19(20, 19, BlockId.EMV_AID),
    EMV_AID_20(20, 20, BlockId.EMV_AID),
    EMV_AID_21(20, 21, BlockId.EMV_AID),
    EMV_AID_22(20, 22, BlockId.EMV_AID),
    EMV_AID_23(20, 23, BlockId.EMV_AID),
    EMV_AID_24(20, 24, BlockId.EMV_AID),
    EMV_AID_25(20, 25, BlockId.EMV_AID),
    EMV_AID_26(20, 26, BlockId.EMV_AID),
    EMV_AID_27(20, 27, BlockId.EMV_AID),
    EMV_AID_28(20, 28, BlockId.EMV_AID),
    EMV_AID_29(20, 29, BlockId.EMV_AID),
    EMV_AID_30(20, 30, BlockId.EMV_AID),
    EMV_AID_31(20, 31, BlockId.EMV_AID),
    EMV_AID_32(20, 32, BlockId.EMV_AID);

    /**
     * Groups of ids that are read together.
     */
    public enum BlockId {
        /**
         * A block added here gets an entry in ConfigRequestHelper.configMap, which is an empty
         * list until some constant names the block.
         */
        GENERAL,
        EMV_AID
    }

    private final int group;
    private final int index;
    private final BlockId blockId;

    /**
     * Two constants with the same group and index address one device value, and
     * ConfigReadResponseMessage keys its values by "group:index" only, so both would read the same
     * entry.
     */
    KnownConfigId(final int group, final int index, final BlockId blockId) {
        this.group = group;
        this.index = index;
        this.blockId = blockId;
    }

    @Override
    public int getGroup() {
        return group;
    }

    @Override
    public int getIndex() {
        return index;
    }

    /**
     * Decides which list of ConfigRequestHelper.configMap this id is placed in.
     */
    public BlockId getBlockId() {
        return blockId;
    }
}
