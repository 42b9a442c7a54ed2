/*
 * Wraps one lane of the payment kernel, chosen by laneId, and forwards each lane operation to the
 * kernel, which it fetches from the shared manager on every call. Operations that start work on
 * the device record the id the kernel returns as the current transaction: transactions, raw card
 * reads and PAL updates. They also wrap the caller's callbacks so that this id is cleared before
 * the caller hears the outcome. Changes to the current transaction and the progress message go to
 * an optional composite listener, which is also registered in the manager's per-lane listener map.
 */
package vmos.vitamojo.common.payment.valrefen;

import android.net.Uri;

import androidx.lifecycle.MutableLiveData;

import com.valrefen.fcc.FccCallbacks;
import com.valrefen.fcc.FccDisplayRequest;
import com.valrefen.fcc.FccFailureResponse;
import com.valrefen.fcc.FccKernel;
import com.valrefen.fcc.FccLaneOperationFailedException;
import com.valrefen.fcc.FccResponseCallback;
import com.valrefen.fcc.FccSuccessResponse;
import com.valrefen.fcc.RawCardDataCallback;
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks;
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse;
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse;
import com.valrefen.fcc.pal.parser.PalManifestVariantAndVersion;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.poilib.LineDisplayRequest;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.RawCardData;

import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class FccSingleLaneManager
{
    public final MutableLiveData<UUID> localTransactionIdLiveData = new MutableLiveData<>();
    public final MutableLiveData<CombinedPoiDeviceConnectionStatus> connectionStatusLiveData = new MutableLiveData<>();
    public final MutableLiveData<String> transactionProgressMessageLiveData = new MutableLiveData<>();

    private final SimpleFccManager simpleFccManager;
    private final int laneId;

    private UUID currentTransactionId;
    private PoiDeviceProgressMessage currentProgressMessage;
    private FccCompositeLaneListener listener;

    public final MutableLiveData<Boolean> laneToggleEnabled = new MutableLiveData<>(false);

    public FccSingleLaneManager(SimpleFccManager simpleFccManager, int laneId)
    {
        this.simpleFccManager = simpleFccManager;
        this.laneId = laneId;
    }

    public UUID getCurrentTransactionId()
    {
        return currentTransactionId;
    }

    /**
     * Notifies the listener at once on the calling thread, including when the id is cleared to
     * null at the end of an operation.
     */
    public void setCurrentTransactionId(UUID currentTransactionId)
    {
        this.currentTransactionId = currentTransactionId;
        if (listener != null) {
            listener.onCurrentTransactionChanged(currentTransactionId);
        }
    }


    public PoiDeviceProgressMessage getCurrentProgressMessage()
    {
        return currentProgressMessage;
    }

    public void setCurrentProgressMessage(PoiDeviceProgressMessage currentProgressMessage)
    {
        this.currentProgressMessage = currentProgressMessage;
        if (listener != null) {
            listener.onProgressMessageChanged(currentProgressMessage);
        }
    }

    /**
     * Turns the enum name into display text, for example WAITING_FOR_CARD becomes "WAITING FOR
     * CARD", and a null message posts an empty string. Unlike setCurrentProgressMessage, it
     * neither stores the message nor notifies the listener.
     */
    public void postProgressMessage(PoiDeviceProgressMessage groupProgressMessage){
        transactionProgressMessageLiveData.postValue(groupProgressMessage != null ? groupProgressMessage.name().replace('_', ' ') : "");
    }

    public FccKernel getKernel() {
        return simpleFccManager.getKernel();
    }

    public FccCompositeLaneListener getListener()
    {
        return listener;
    }

    /**
     * Looked up from the kernel on every call, so it reflects attaches and removals made
     * elsewhere; hasDeviceAttached treats a null driver as no device.
     */
    public PoiDeviceDriver getDriver(){
        return getKernel().getLaneDriver(laneId);
    }

    /**
     * Keeps the manager's per-lane map in step with the field. A non-null listener is stored under
     * laneId, and null removes that lane's entry.
     */
    public void setListener(FccCompositeLaneListener listener)
    {
        if (listener != null) {
            simpleFccManager.getSingleLaneListeners().put(laneId, listener);
        } else {
            simpleFccManager.getSingleLaneListeners().remove(Integer.valueOf(laneId));
        }
        this.listener = listener;
    }

    public boolean hasDeviceAttached()
    {
        return getDriver() != null;
    }

    /**
     * Returns the UUID the kernel reports for this lane, not a boolean.
     */
    public UUID isBusy(){
        return getKernel().isBusy(laneId);
    }

    public boolean isOpen(){
        return getKernel().isOpen(laneId);
    }

    public void runPendingAMAEvents(){
        getKernel().runPendingAMAEvents();
    }

    /**
     * Wraps only the response callback, so the current id is cleared before success or failure is
     * passed on; the reversal and card-data callbacks are passed through unchanged. The id is
     * recorded only after the kernel call returns, so if the call throws
     * FccLaneOperationFailedException, no id is stored.
     */
    public void runTransaction(TransactionRequest transactionRequest, URL freewayUrl, FccCallbacks callbacks) throws FccLaneOperationFailedException{
        FccCallbacks fccCallbacks = new FccCallbacks(new FccResponseCallback() {
            @Override
            public void onFailure(FccFailureResponse failureResponse) {
                setCurrentTransactionId(null);
                callbacks.getResponseCallback().onFailure(failureResponse);
            }

            @Override
            public void onSuccess(FccSuccessResponse successResponse) {
                setCurrentTransactionId(null);
                callbacks.getResponseCallback().onSuccess(successResponse);
            }
        }, callbacks.getReversalCallbacks(), callbacks.getCardDataReceivedCallback());

        UUID transactionId = getKernel().runTransaction(transactionRequest, freewayUrl, laneId, fccCallbacks);
        setCurrentTransactionId(transactionId);
    }

    /**
     * Uses the same wrapping as runTransaction for raw card reads: either outcome clears the
     * current id before the caller's callback runs.
     */
    public void readRawCardData(RawCardDataCallback rawCallback){
        RawCardDataCallback fccCallbacks = new RawCardDataCallback() {
            @Override
            public void onSuccess(RawCardData data) {
                setCurrentTransactionId(null);
                rawCallback.onSuccess(data);
            }

            @Override
            public void onFailure(String message, Exception exception) {
                setCurrentTransactionId(null);
                rawCallback.onFailure(message, exception);
            }
        };
        UUID transactionId = getKernel().readRawCardData(laneId, fccCallbacks);
        setCurrentTransactionId(transactionId);
    }

    /**
     * Does not clear the current transaction id itself; only the wrapped callbacks do that.
     */
    public void cancel(){
        getKernel().cancel(laneId);
    }

    public Map<String, PalManifestVariantAndVersion> getManifestsVersions(){
        return getKernel().getManifestVersionsForLane(laneId);
    }

    public void updateDisplay(FccDisplayRequest request) throws FccLaneOperationFailedException{
        getKernel().updateDisplay(laneId, request);
    }

    /**
     * Removes the lane in the kernel but leaves this object's listener registration and stored ids
     * unchanged.
     */
    public void removeLane(){
        getKernel().removeLane(laneId);
    }

    public void lineDisplay(LineDisplayRequest request) throws PoiLibFailureException{
        getKernel().lineDisplay(laneId, request);
    }

    /**
     * PAL updates are tracked as the lane's current transaction as well, so the listener sees a
     * running update as it would see a payment.
     */
    public void runPalUpdate(Uri imageUri, PalUpdateCallbacks callbacks){
        PalUpdateCallbacks palUpdateCallbacks = new PalUpdateCallbacks() {
            @Override
            public void onFailure(PalUpdateFailureResponse response) {
                setCurrentTransactionId(null);
                callbacks.onFailure(response);
            }

            @Override
            public void onSuccess(PalUpdateSuccessResponse response) {
                setCurrentTransactionId(null);
                callbacks.onSuccess(response);
            }
        };

        UUID transactionId = getKernel().runPalUpdate(imageUri, laneId, palUpdateCallbacks);
        setCurrentTransactionId(transactionId);
    }

    /**
     * Not tied to this lane: the kernel call takes no laneId.
     */
    public boolean clearDeviceManagementCredentials(){
        return getKernel().clearDeviceManagementCredentials();
    }
}
