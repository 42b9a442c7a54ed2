/*
 * Reads only the first payload byte as the status. An empty payload gives status 0, which
 * isSuccess treats as failure.
 */
package com.valrefen.upp.config;

import com.valrefen.upp.UppMessage;

/**
 * The device's answer to CONFIG_WRITE: one status character, '0' for success.
 */
public class ConfigWriteResponseMessage {
    private static final char SUCCESS = '0';

    private final char status;

    public ConfigWriteResponseMessage(final UppMessage message) {
        this.status = message.getData().size() > 0 ? (char) message.getData().get(0) : 0;
    }

    public boolean isSuccess() {
        return status == SUCCESS;
    }

    public char getStatus() {
        return status;
    }
}
