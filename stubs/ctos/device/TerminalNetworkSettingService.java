/*
 * Stand-in for the Castles terminal's network settings service ("android.ctsettings.network"), the
 * device side of CTOS.CtSettings' operator scan. A scan finds the operators this stand-in is given
 * (the mobile networks in range); the result is the text the service reports, "[]" until a scan ran.
 */
package ctos.device;

import android.ctsettings.network.INetworkSetting;

import java.util.ArrayList;
import java.util.List;

public class TerminalNetworkSettingService extends INetworkSetting.Stub {
    public static final String SERVICE_NAME = "android.ctsettings.network";

    /** A network in range: long and short name, numeric id (MCC+MNC) and state. */
    public static class Operator {
        final String alphaLong, alphaShort, numeric, state;

        public Operator(String alphaLong, String alphaShort, String numeric, String state) {
            this.alphaLong = alphaLong;
            this.alphaShort = alphaShort;
            this.numeric = numeric;
            this.state = state;
        }
    }

    private final List<Operator> inRange;
    private final List<Operator> found = new ArrayList<>();

    public TerminalNetworkSettingService(List<Operator> inRange) {
        this.inRange = inRange;
    }


    @Override
    public synchronized void scanOperatorNetwork(int sim) {
        found.clear();
        found.addAll(inRange);
    }

    @Override
    public synchronized String getAvailableNetworkList() {
        StringBuilder list = new StringBuilder("[");
        for (Operator operator : found) {
            if (list.length() > 1) list.append(", ");
            list.append("OperatorInfo ").append(operator.alphaLong).append('/').append(operator.alphaShort)
                    .append('/').append(operator.numeric).append('/').append(operator.state);
        }
        return list.append(']').toString();
    }
}
