/*
 * Reading happens in two steps: a READ_CONFIG request from the POS sends at most one CONFIG_READ
 * to the device, and the device's answer, or none at all when no key is valid, is turned into one
 * result entry per requested key. The flag waitingForResponse links the two steps: it turns away a
 * second POS request and drops device messages until the answer comes. Both paths end in complete,
 * which reports the result and moves to the online or offline state chosen at construction.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.ConfigReadRequest;
import com.valrefen.poilib.ConfigReadResult;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.config.ConfigId;
import com.valrefen.upp.config.ConfigReadResponseMessage;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.InputConfigId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the configuration values the POS asks for ("group:index" keys) in one CONFIG_READ and
 * reports each as read or failed. A key that names no group and index fails without asking the
 * device.
 */
class ConfigReadState extends AbstractUppDeviceState {
    /**
     * Picks the state that follows, on success as well as failure.
     */
    private final boolean deviceOnline;
    /**
     * Holds only the keys that parse; insertion order sets the order of ids in the device request,
     * and a repeated key is stored once.
     */
    private final Map<String, ConfigId> requested = new LinkedHashMap<>();
    /**
     * The POS's full list, including invalid and repeated keys, so the result has one entry for
     * each key as given.
     */
    private List<String> keys;
    private boolean waitingForResponse;

    ConfigReadState(final UppContext context, final boolean deviceOnline) {
        super(context);
        this.deviceOnline = deviceOnline;
    }

    @Override
    protected void handlePosMessage(final PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            case READ_CONFIG:
                // A second request is not queued; the POS only gets an informational event.
                if (waitingForResponse) {
                    setEvent(new InformationalPoiEvent("Pos request ignored because a config read is running"));
                    return;
                }
                keys = ((ConfigReadRequest) message.getData()).getKeys();
                for (final String key : keys) {
                    try {
                        // A key that does not parse is logged and left out of the map, so complete
                        // reports it as a FailureEntry.
                        requested.put(key, InputConfigId.get(key));
                    } catch (IllegalArgumentException e) {
                        context.getLogger().w("Invalid config key: " + key);
                    }
                }
                // No valid key, or an empty list, finishes at once without asking the device;
                // every entry fails, and an empty list gives zero entries.
                if (requested.isEmpty()) {
                    complete(null);
                } else {
                    context.writeMessage(ConfigRequestHelper.createConfigReadMessage(
                            requested.values().toArray(new ConfigId[0])));
                    // Set after the write, so a write that throws leaves the state still accepting
                    // a new request.
                    waitingForResponse = true;
                }
                break;
            default:
                super.handlePosMessage(message);
        }
    }

    @Override
    protected void handleDeviceMessage(final UppMessage message) throws PoiLibFailureException {
        // Answers other than CONFIG_READ, or any message while no read is pending, leave the state
        // unchanged.
        if (!waitingForResponse || message.getId() != UppMessageId.CONFIG_READ) {
            context.getLogger().i("Ignoring device message during config read: " + message.getId().name());
            return;
        }
        waitingForResponse = false;
        complete(new ConfigReadResponseMessage(message));
    }

    private void complete(final ConfigReadResponseMessage response) {
        final List<ConfigReadResult.ConfigReadEntry> entries = new ArrayList<>();
        for (final String key : keys) {
            final ConfigId id = requested.get(key);
            // An entry fails when its key is invalid, no response exists, the response is not a
            // success, or the id has no value; for keys "1:2" and "bad", "1:2" succeeds if the
            // device returned a value and "bad" fails.
            final String value = (id == null || response == null || !response.isSuccess()) ? null : response.getValue(id);
            entries.add(value == null ? new ConfigReadResult.ConfigReadEntry.FailureEntry(key)
                    : new ConfigReadResult.ConfigReadEntry.SuccessEntry(key, value));
        }
        setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.READ_CONFIG_COMPLETE,
                new ConfigReadResult(entries.toArray(new ConfigReadResult.ConfigReadEntry[0]))));
        // The error state doubles as the normal next state: online or offline, as given to the
        // constructor.
        setNextState(getErrorState());
    }

    @Override
    protected DeviceState<UppMessage> getErrorState() {
        return deviceOnline ? new OnlineDeviceState(context) : new OfflineDeviceState(context);
    }
}
