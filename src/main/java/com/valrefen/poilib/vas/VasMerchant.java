package com.valrefen.poilib.vas;

/**
 * A merchant whose wallet passes a device asks for.
 */
public abstract class VasMerchant {
    private final String id;

    protected VasMerchant(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getFilter() {
        return null;
    }

    public abstract VasType getType();
}
