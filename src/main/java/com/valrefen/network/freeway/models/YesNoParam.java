package com.valrefen.network.freeway.models;

/**
 * A yes/no flag, sent as Y or N.
 */
public enum YesNoParam {
    YES,
    NO;

    public static class YesNoParamConverter extends XmlEnumConverter<YesNoParam> {
        public YesNoParamConverter() {
            super(YesNoParam.class);
        }

        @Override
        String toValue(YesNoParam value) {
            return value == YES ? "Y" : "N";
        }
    }
}
