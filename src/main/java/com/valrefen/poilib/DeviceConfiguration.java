package com.valrefen.poilib;

/**
 * A device's configuration, as a driver reads it with its files.
 */
public abstract class DeviceConfiguration {
}
