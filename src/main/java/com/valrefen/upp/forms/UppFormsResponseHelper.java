/*
 * Turns device replies to form, text and terms prompts into result objects. Each parser reads the
 * message data bytes and sets its success flag only when getFirstByte() is 0x30. Pressed button
 * characters are taken from fixed byte positions. parseResponse picks a parser by message id and,
 * for form entry, by the button type the caller expects; any other combination yields an
 * unsuccessful result.
 */
package com.valrefen.upp.forms;

import com.valrefen.poilib.FormButtonType;
import com.valrefen.poilib.FormsResponseMessage;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppMessage;

import java.util.ArrayList;
import java.util.List;

public class UppFormsResponseHelper {
    private UppFormsResponseHelper() {
        // Throwing means that even a reflective construction produces no instance.
        throw new IllegalStateException("Utility class");
    }

    public static FormsResponseMessage parseResponse(UppMessage message, FormButtonType type) {
        switch (message.getId()) {
            case FORM_ENTRY:
                switch (type) {
                    case STANDARD:
                        return parseStandardResponse(message);
                    case CHECKBOX:
                        return parseCheckboxResponse(message);
                    case RADIO:
                        return parseRadioResponse(message);
                    default:
                        break;
                }
                break;
            case TERMS_AND_COND:
                byte[] data = message.getData().toArray();
                // True only when the first byte is 0x30 and data byte 1 is 0x40; the length check
                // keeps one-byte data from indexing out of range.
                return new FormsResponseMessage(message.getFirstByte() == 0x30 && data.length >= 2 && data[1] == (byte) 0x40);
            default:
                break;
        }

        return new FormsResponseMessage(false);
    }

    public static TextResponseMessage parseTextResponse(UppMessage message) {
        ImmutableByteBuffer buf = message.getData();
        StringBuilder builder = new StringBuilder();

        // Text is copied only when byte 1 is the 0x1F separator, one char per byte from index 2
        // on; for example, 5 bytes give 3 chars, and without the separator the text is empty.
        if (buf.size() > 2 && buf.get(1) == 0x1F) {
            for (int i = 0; i < buf.size() - 2; i++) {
                builder.append((char) buf.get(i+2));
            }
        }

        return new TextResponseMessage(message.getFirstByte() == 0x30,  builder.toString());
    }

    private static FormsResponseMessage parseStandardResponse(UppMessage message) {
        ImmutableByteBuffer buf = message.getData();
        Character[] buttons;

        // Two-byte data holds the button at index 1; longer data holds it at index 2 after a 0x1F
        // separator; anything else reports no button.
        if (buf.size() == 2) {
            buttons = new Character[] { (char) buf.get(1) };
        } else if (buf.size() > 2 && buf.get(1) == 0x1F) {
            buttons = new Character[] { (char) buf.get(2) };
        } else {
            buttons = new Character[] {};
        }

        return new FormsResponseMessage(message.getFirstByte() == 0x30, buttons);
    }

    private static FormsResponseMessage parseCheckboxResponse(UppMessage message) {
        byte[] data = message.getData().toArray();
        List<Character> buttons = new ArrayList<>();
        if (data.length > 2) {
            // Even indices hold an id and the next byte its state, and only ids followed by 0x31
            // are kept; for length 6, i takes 2 and 4.
            for (int i = 1; i < data.length - 1; i++) {
                if (i % 2 == 0 && data[i + 1] == 0x31) {
                    buttons.add((char)data[i]);
                }
            }
        }

        return new FormsResponseMessage(message.getFirstByte() == 0x30, buttons.toArray(new Character[0]));
    }

    private static FormsResponseMessage parseRadioResponse(UppMessage message) {
        byte[] data = message.getData().toArray();
        List<Character> buttons = new ArrayList<>();
        if (data.length > 2) {
            // Keeps the bytes at odd indices from 3 on; for length 6, those are indices 3 and 5.
            for (int i = 2; i < data.length; i++) {
                if (i % 2 != 0) {
                    buttons.add((char)data[i]);
                }
            }
        }

        return new FormsResponseMessage(message.getFirstByte() == 0x30, buttons.toArray(new Character[0]));
    }
}
