package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Writes an enum constant as its wire value and reads it back; the enum converters of the Freeway
 * models extend it.
 */
abstract class XmlEnumConverter<T extends Enum<T>> implements Converter<T> {
    private final Class<T> type;

    XmlEnumConverter(Class<T> type) {
        this.type = type;
    }

    abstract String toValue(T value);

    @Override
    public T read(InputNode node) throws Exception {
        String value = node.getValue();
        for (T constant : type.getEnumConstants()) {
            if (toValue(constant).equalsIgnoreCase(value)) {
                return constant;
            }
        }
        return null;
    }

    @Override
    public void write(OutputNode node, T value) throws Exception {
        node.setValue(toValue(value));
    }
}
