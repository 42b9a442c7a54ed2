package com.torlatro.sdk

/**
 * Logging settings; [allowWhileRoaming] false keeps log upload off while the device roams.
 */
public class LogConfig {
    public var allowWhileRoaming: Boolean = true
}
