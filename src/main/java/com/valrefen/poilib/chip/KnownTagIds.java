package com.valrefen.poilib.chip;

/**
 * Tag id lists: the EMV tags sent to the host with an authorization, and the tags that hold
 * card holder data and so are never logged.
 */
public final class KnownTagIds {

    private KnownTagIds() { }

    public static final int[] FREEWAY_TAG_FILTER = {
            0x4F, 0x50, 0x82, 0x84, 0x8A, 0x8E, 0x91, 0x95, 0x9A, 0x9B, 0x9C,
            0x5F25, 0x5F28, 0x5F2A, 0x5F30, 0x5F34,
            0x9F02, 0x9F03, 0x9F06, 0x9F07, 0x9F08, 0x9F09, 0x9F0D, 0x9F0E, 0x9F0F, 0x9F10,
            0x9F11, 0x9F12, 0x9F1A, 0x9F1E, 0x9F21, 0x9F26, 0x9F27, 0x9F33, 0x9F34, 0x9F35,
            0x9F36, 0x9F37, 0x9F39, 0x9F40, 0x9F41, 0x9F53, 0x9F5B, 0x9F66, 0x9F6C, 0x9F6E,
            0x9F7C
    };

    public static final int[] doNotLogTags = {
            0x56, 0x57, 0x5A, 0x5F20, 0x5F24, 0x99, 0x9F0B, 0x9F1F, 0x9F20, 0x9F6B
    };

    public static int[] getDoNotLogTags() {
        return doNotLogTags;
    }

    static boolean contains(final int[] ids, final int id) {
        if (ids == null) {
            return false;
        }
        for (int candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }
}
