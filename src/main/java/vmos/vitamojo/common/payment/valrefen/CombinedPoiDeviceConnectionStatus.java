/*
 * Folds a lane's two flags, device connected and lane open, into a small set of shared states. The
 * base constructor is private, so only the nested subclasses can exist. Each subclass exposes a
 * single INSTANCE, which lets callers compare statuses by reference or by type. getStatus maps the
 * two flags to a state.
 */
package vmos.vitamojo.common.payment.valrefen;

public abstract class CombinedPoiDeviceConnectionStatus {
    private final boolean connected;
    private final boolean open;

    private CombinedPoiDeviceConnectionStatus(boolean connected, boolean open) {
        this.connected = connected;
        this.open = open;
    }

    public boolean isConnected() { return connected; }
    public boolean isOpen() { return open; }

    /**
     * Connected and open gives LaneOpen, connected and closed gives LaneClosed, and disconnected
     * and closed gives LaneRemoved. Open without connected is rejected with IllegalStateException,
     * because an open lane needs a device.
     */
    public static CombinedPoiDeviceConnectionStatus getStatus(boolean isConnected, boolean isOpen) {
        if (isConnected) {
            if (isOpen) {
                return LaneOpen.INSTANCE ;
            } else {
                return LaneClosed.INSTANCE ;
            }
        } else {
            if (isOpen) {
                throw new IllegalStateException("Cannot have lane that is open but not connected") ;
            } else {
                return LaneRemoved.INSTANCE;
            }
        }
    }

    /**
     * Carries connected=true and open=false, the same flags as LaneClosed, so isConnected and
     * isOpen alone cannot tell the two apart; the instance or type must be compared.
     */
    public static final class LaneAttached extends CombinedPoiDeviceConnectionStatus {
        public static final CombinedPoiDeviceConnectionStatus.LaneAttached INSTANCE = new CombinedPoiDeviceConnectionStatus.LaneAttached();

        private LaneAttached() {
            super(true, false);
        }
    };

    public static final class LaneClosed extends CombinedPoiDeviceConnectionStatus {
        public static final CombinedPoiDeviceConnectionStatus.LaneClosed INSTANCE = new CombinedPoiDeviceConnectionStatus.LaneClosed();

        private LaneClosed() {
            super(true, false);
        }
    };

    public static final class LaneOpen extends CombinedPoiDeviceConnectionStatus {
        public static final CombinedPoiDeviceConnectionStatus.LaneOpen INSTANCE = new CombinedPoiDeviceConnectionStatus.LaneOpen();

        private LaneOpen() {
            super(true, true);
        }
    };

    public static final class LaneRemoved extends CombinedPoiDeviceConnectionStatus {
        public static final CombinedPoiDeviceConnectionStatus.LaneRemoved INSTANCE = new CombinedPoiDeviceConnectionStatus.LaneRemoved();

        private LaneRemoved() {
            super(false, false);
        }
    };
}
