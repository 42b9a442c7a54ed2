package com.valrefen.upp.variable;

import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppMessage;

/**
 * The device's answer to VARIABLE_READ or VARIABLE_WRITE: a status character, the variable id as
 * 7 digits, then the variable's value, e.g. "20000100UPP".
 */
public class VariableResponseMessage {
    private static final int ID_LENGTH = 7;

    private final VariableMessageStatus status;
    private final int id;
    private final String data;

    public VariableResponseMessage(final UppMessage message) {
        final String payload = message.getData().parseAsString(UppConstants.UPP_CHARSET);
        this.status = payload.isEmpty() ? VariableMessageStatus.UNKNOWN : VariableMessageStatus.get(payload.charAt(0));
        int parsedId = -1;
        if (payload.length() >= 1 + ID_LENGTH) {
            try {
                parsedId = Integer.parseInt(payload.substring(1, 1 + ID_LENGTH));
            } catch (NumberFormatException ignored) {
                // No numeric id: the id stays -1.
            }
        }
        this.id = parsedId;
        this.data = payload.length() > 1 + ID_LENGTH ? payload.substring(1 + ID_LENGTH) : "";
    }

    public VariableMessageStatus getStatus() {
        return status;
    }

    public int getId() {
        return id;
    }

    public String getDataAsString() {
        return data;
    }

    @Override
    public String toString() {
        return id + "=" + data;
    }
}
