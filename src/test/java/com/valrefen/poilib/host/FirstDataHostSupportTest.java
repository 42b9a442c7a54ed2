/*
 * Checks the key-load response MAC block built by the MAC calculator of the First Data Canada host
 * support, which is created through HostSupportFactory. An in-memory map backs storage, and a
 * device proxy returns null for every method.
 */
package com.valrefen.poilib.host;

import static org.junit.Assert.assertEquals;

import com.valrefen.logger.LogShim;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.host.fiserv.FirstDataCanadaHostSupport;
import com.valrefen.poilib.keys.KeyData;
import com.valrefen.poilib.properties.PoiDeviceProperties;
import com.valrefen.poilib.storage.LocalStorage;
import com.valrefen.poilib.storage.LocalStorageHelper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FirstDataHostSupportTest {
    @Test
    public void keyLoadResponseMacBlockCarriesTheHostsTraceNumber() {
        Map<String, String> stored = new HashMap<>();
        LocalStorageHelper storage = new LocalStorageHelper(new LocalStorage() {
            @Override public String get(String key) { return stored.get(key); }
            @Override public void put(String key, String value) { stored.put(key, value); }
        });
        PoiDeviceProperties device = (PoiDeviceProperties) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PoiDeviceProperties.class}, (proxy, method, args) -> null);
        // The factory takes the fully qualified class name, so this test also covers looking up
        // the host support by name.
        HostSupport hostSupport = HostSupportFactory.getHostSupportInstance(
                FirstDataCanadaHostSupport.class.getName(), device, storage, new LogShim(null));

        InteracData data = new InteracData();
        data.hostControlData = "TRACE=123456;NEWKEYS=N";
        data.keyData = new KeyData();
        data.keyData.setMacKey("MK");
        data.keyData.setFieldKey("FK");
        data.keyData.setPinKey("PK");
        // Fields are separated by spaces and filled with zeros where the data gives nothing. The
        // TRACE value 123456 from hostControlData is the fourth field, and the MAC, field and PIN
        // keys come last in that order.
        assertEquals("0000000000000000000 000000 000000000000 123456 000000000000 00 MK FK PK",
                new String(hostSupport.getMacCalculator().getKeyLoadResponseMacBlock(data), StandardCharsets.US_ASCII));
    }
}
