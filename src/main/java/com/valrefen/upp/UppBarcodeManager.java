package com.valrefen.upp;

import com.valrefen.poilib.barcode.BarcodeData;
import com.valrefen.poilib.barcode.BarcodeEventCallback;
import com.valrefen.poilib.barcode.BarcodeSymbology;
import com.valrefen.poilib.util.Base64_2;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.barcode.UppBarcodeStatusCode;
import com.valrefen.upp.barcode.UppBarcodeSymbology;

/**
 * Intercepts barcode messages from the device and hands decoded barcode data to the registered
 * callback.
 */
class UppBarcodeManager {
    private BarcodeEventCallback callback;

    private final UppContext context;

    /**
     * Two-byte prefix of a BARCODE_GET payload that marks a barcode data-read event.
     */
    private static final byte[] BARCODE_DATA_READ = {0x30, 0x39};

    public UppBarcodeManager(UppContext context) {
        this.context = context;
    }

    public void setCallback(BarcodeEventCallback callback) {
        this.callback = callback;
    }

    /**
     * Called by the device communication manager when a message is received. Used to determine
     * whether the message should be consumed (i.e. no further processing should be done) or the
     * message should be passed to the processing queue and thus be delivered to the rest of the
     * library.
     *
     * @param response - UppMessage object that was most recently received from the CD
     *
     * @return <b>false</b> if this message was not consumed and should be delivered to the rest of
     *         the library for processing, <b>true</b> if the message was consumed and should not be
     *         delivered elsewhere.
     */
    public boolean consumesBarcodeEvent(UppMessage response) {
        // Every BARCODE_GET message is consumed, even when it is not a data read, fails to parse
        // or has no callback. Errors are logged, never thrown to the caller.
        if (response.getId() == UppMessageId.BARCODE_GET) {
            try {
                final ImmutableByteBuffer dataIn = response.getData();
                final ByteScanner bs = new ByteScanner(dataIn, UppConstants.UPP_CHARSET);
                // Only a barcode data read event carries barcode data
                if (bs.readBytes(2).equalsBytes(BARCODE_DATA_READ)) {
                    BarcodeData barcodeData = parseBarcodeData(bs);
                    if (barcodeData != null) {
                        // Read once into a local so a concurrent setCallback cannot change it
                        // between the null check and the call.
                        final BarcodeEventCallback callback = this.callback;
                        if (callback != null) {
                            callback.onDataReceived(barcodeData);
                        } else {
                            context.getLogger().e("Barcode data was received without a " +
                                    "BarcodeDataCallback set!");
                        }
                    }
                }
            } catch (Exception e) {
                context.getLogger().e(e.getMessage(), e);
            }
            return true;
        }
        return false;
    }

    /**
     * Parses the barcode data following the status code.
     *
     * @return decoded barcode, or null on failure
     */
    private BarcodeData parseBarcodeData(ByteScanner bs) {
        // After the status byte come two ignored characters, then a two-digit symbology, then the
        // barcode data up to the end.
        final UppBarcodeStatusCode statusCode = UppBarcodeStatusCode.get(bs.readByte());
        switch (statusCode) {
            case NO_ERROR_ENCRYPTED: {
                bs.readString(2);   // ignored
                final BarcodeSymbology symbology = UppBarcodeSymbology.getValue(bs.readInt(2));
                // Encrypted data is passed on exactly as received, flagged as encrypted.
                return new BarcodeData(symbology, bs.readRestAsString(), true);
            }
            case NO_ERROR_UNENCRYPTED: {
                bs.readString(2);   // ignored
                final BarcodeSymbology symbology = UppBarcodeSymbology.getValue(bs.readInt(2));
                // Unencrypted barcode data is base64 encoded
                final String barcodeData = new String(Base64_2.decode(bs.readRestAsString(), 0));
                return new BarcodeData(symbology, barcodeData, false);
            }
            default:
                context.getLogger().e("Barcode error: " + statusCode);
                return null;
        }
    }
}
