/*
 * Declares the requests a POS makes of one payment device driver. The first group sets the driver
 * up: an event listener that can be removed again, a progress listener, lane callbacks, a logger
 * and a local files directory. The rest cover lane control, device upkeep, card reads, the payment
 * steps, key and configuration loading, files, tip and DCC prompts, displays and raw messages.
 * Each of these may throw PoiLibFailureException, whose getErrorCode gives a numeric code.
 */
package com.valrefen.poilib;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.dcc.DccRatesData;
import com.valrefen.poilib.file.PoiDeviceFilesRequest;
import com.valrefen.poilib.flow.PoiEventListener;
import com.valrefen.poilib.tip.PromptForTipRequest;

/**
 * The requests the POS side makes of a payment device. Results and failures come back as
 * events to the attached listener.
 */
public interface PoiDeviceDriver {
    void attachEventListener(PoiEventListener listener, boolean clearPending);

    void removeEventListener();

    void attachProgressListener(PoiDeviceProgressListener listener);

    void setDeviceCallbacks(PoiDeviceCallbacks callbacks);

    void setLogger(Logger logger);

    void setLocalFilesDirectory(String filesDirectoryPath);

    /**
     * Reports one of the three PoiDeviceState values: CLOSED, OPEN or BUSY.
     */
    PoiDeviceState getState();

    PoiDevice getUnderlyingDevice();

    void openLane() throws PoiLibFailureException;

    void closeLane() throws PoiLibFailureException;

    void rebootDevice() throws PoiLibFailureException;

    void pollDevice() throws PoiLibFailureException;

    void readDeviceInfo() throws PoiLibFailureException;

    void deviceRemoved() throws PoiLibFailureException;

    void cancel() throws PoiLibFailureException;

    void cardRead(CardReadOptions options) throws PoiLibFailureException;

    void beginPayment(PaymentOptions options) throws PoiLibFailureException;

    void continuePayment(ModifiedPaymentData data) throws PoiLibFailureException;

    void authorize(HostResponseData data) throws PoiLibFailureException;

    void loadKeys(HostResponseData keyData) throws PoiLibFailureException;

    void readConfig(ConfigReadRequest request) throws PoiLibFailureException;

    void config(ConfigWriteRequest request) throws PoiLibFailureException;

    void setEmvConfigs(String emvContact, String emvCless) throws PoiLibFailureException;

    void writeFile(FileWriteRequest request) throws PoiLibFailureException;

    void getPoiDeviceFiles(PoiDeviceFilesRequest request) throws PoiLibFailureException;

    void promptForTip(PromptForTipRequest tipRequest) throws PoiLibFailureException;

    void promptDcc(DccRatesData dccRates) throws PoiLibFailureException;

    void displayForm(DisplayRequest<?> request) throws PoiLibFailureException;

    void lineDisplayRequest(LineDisplayRequest request) throws PoiLibFailureException;

    <T> void sendRawMessage(T message) throws PoiLibFailureException;
}
