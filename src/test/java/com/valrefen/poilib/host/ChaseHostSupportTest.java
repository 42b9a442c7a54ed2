/*
 * Tests the key-exchange, authorization and response-MAC steps of the Canada host support in the
 * chase package. An in-memory map backs LocalStorageHelper, and a dynamic proxy supplies the
 * device properties. Key data saved by one host-support instance is read by a new instance built
 * on the same storage, so the map is the only state the two share.
 */
package com.valrefen.poilib.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.valrefen.logger.LogShim;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.host.chase.ChasePaymentechCanadaHostSupport;
import com.valrefen.poilib.host.chase.ChasePaymentechMacCalculator;
import com.valrefen.poilib.keys.KeyData;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorage;
import com.valrefen.poilib.storage.LocalStorageHelper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ChaseHostSupportTest {
    /**
     * Holds whatever the host support writes through storage; the first test depends on it to
     * carry the key index from afterKeyLoad on one instance to beforeAuthorize on another.
     */
    private final Map<String, String> stored = new HashMap<>();
    private final LocalStorageHelper storage = new LocalStorageHelper(new LocalStorage() {
        @Override public String get(String key) { return stored.get(key); }
        @Override public void put(String key, String value) { stored.put(key, value); }
    });
    /**
     * getSerialNumber2 answers "SN2" and every other method on the proxy returns null, so the SN=
     * part of the expected control data comes from here.
     */
    private final PoiDeviceProperties device = (PoiDeviceProperties) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{PoiDeviceProperties.class}, (proxy, method, args) -> method.getName().equals("getSerialNumber2") ? "SN2" : null);

    /**
     * Only the host control data field is set, so the host support sees nothing else in the
     * response.
     */
    private static HostResponseData response(String hcd) {
        HostResponseData data = new HostResponseData();
        data.setHostControlData(hcd);
        return data;
    }

    @Test
    public void keyExchangeIsKeptAndTheNextAuthorizationSendsItsKeyIndex() {
        ChasePaymentechCanadaHostSupport hostSupport = new ChasePaymentechCanadaHostSupport(device, storage, new LogShim(null));
        InteracData data = new InteracData();
        data.keyData = new KeyData();
        hostSupport.afterKeyLoad(data, response("PNSID=P1;KEYIDX=7"), true);

        InteracData next = new InteracData();
        // A fresh instance over the same storage still adds "KEYIDX=7", taken from the earlier
        // key-load response, followed by "SN=SN2" from the device proxy.
        new ChasePaymentechCanadaHostSupport(device, storage, new LogShim(null)).beforeAuthorize(next);
        assertEquals("KEYIDX=7;SN=SN2", next.hostControlData);

        // A key-load response that has PNSID but no KEYIDX makes afterKeyLoad throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> hostSupport.afterKeyLoad(data, response("PNSID=P1"), true));
    }

    @Test
    public void interacResponseAsksForNewKeysWhenTheHostSaysSo() {
        ChasePaymentechCanadaHostSupport hostSupport = new ChasePaymentechCanadaHostSupport(device, storage, new LogShim(null));
        InteracData data = new InteracData();
        data.interacMode = true;
        // With interacMode set, the NEWKEYS flag decides the action: Y gives REQUEST_KEYS and N
        // gives NONE.
        assertEquals(HostSupportAction.REQUEST_KEYS, hostSupport.afterAuthorize(data, response("TRACE=00000001;NEWKEYS=Y")));
        assertEquals(HostSupportAction.NONE, hostSupport.afterAuthorize(data, response("TRACE=00000002;NEWKEYS=N")));
    }

    @Test
    public void responseMacBlockLeavesOutKeysTheHostDidNotSend() {
        InteracData data = new InteracData();
        data.keyData = new KeyData();
        data.hostControlDataResponse = "HOSTREF=0000000000000001;TRACE=00000002";
        data.interacSequenceNumber = "000000000003";
        data.approvalCode = "AB1234";
        ChasePaymentechMacCalculator calculator = new ChasePaymentechMacCalculator(
                new ChasePaymentechCanadaHostSupport(device, storage, new LogShim(null)));

        // The expected block is the 16-digit HOSTREF, the 12-digit sequence number, the approval
        // code "AB1234" and then the 8-digit TRACE, joined with no separators. No field appears
        // for a key the host did not send.
        assertEquals("0000000000000001000000000003AB123400000002",
                new String(calculator.getTransactionResponseMacBlock(data), StandardCharsets.US_ASCII));
    }
}
