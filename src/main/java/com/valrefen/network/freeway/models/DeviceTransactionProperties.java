/*
 * Holds three device flags and converts them to and from child elements by hand. The class has no
 * Simple XML annotations, so DeviceTransactionPropertiesConverter alone decides the XML, and its
 * final fields are set only through the builder.
 */
package com.valrefen.network.freeway.models;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * How the POI device should run the transaction: offer DCC, let the POS handle unencrypted card
 * data, force manual entry. Written as Y/N child elements, of which only the Y ones appear.
 */
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
public final class DeviceTransactionProperties {
    /**
     * Each flag defaults to false when the builder does not set it.
     */
    private final boolean enableDcc;
    private final boolean allowPosToHandleUnencryptedData;
    private final boolean forceManualEntry;

    public static class DeviceTransactionPropertiesConverter implements Converter<DeviceTransactionProperties> {
        @Override
        public DeviceTransactionProperties read(InputNode node) throws Exception {
            DeviceTransactionPropertiesBuilder builder = DeviceTransactionProperties.builder();
            // Walks every child of the node in turn and skips children with other names, so
            // unknown elements do not stop the read.
            for (InputNode child = node.getNext(); child != null; child = node.getNext()) {
                // Only an exact upper-case Y counts as true; N, y, an empty value or a missing
                // value all read as false.
                boolean yes = "Y".equals(child.getValue());
                switch (child.getName()) {
                    case "enableDcc":
                        builder.enableDcc(yes);
                        break;
                    case "allowPosToHandleUnencryptedData":
                        builder.allowPosToHandleUnencryptedData(yes);
                        break;
                    case "forceManualEntry":
                        builder.forceManualEntry(yes);
                        break;
                    default:
                        child.skip();
                }
            }
            return builder.build();
        }

        /**
         * Writes only the flags that are true; a false flag produces no element, which read treats
         * the same as N.
         */
        @Override
        public void write(OutputNode node, DeviceTransactionProperties value) throws Exception {
            if (value.enableDcc) {
                node.getChild("enableDcc").setValue("Y");
            }
            if (value.allowPosToHandleUnencryptedData) {
                node.getChild("allowPosToHandleUnencryptedData").setValue("Y");
            }
            if (value.forceManualEntry) {
                node.getChild("forceManualEntry").setValue("Y");
            }
        }
    }
}
