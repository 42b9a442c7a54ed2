package com.valrefen.poilib;

/**
 * The card holder's answer on a device form: whether it was given, and the buttons pressed.
 */
public class FormsResponseMessage {
    private final boolean success;
    private final Character[] selectedButtons;

    public FormsResponseMessage(final boolean success) {
        this(success, new Character[0]);
    }

    public FormsResponseMessage(final boolean success, final Character[] selectedButtons) {
        this.success = success;
        this.selectedButtons = selectedButtons;
    }

    public boolean isSuccess() {
        return success;
    }

    public Character[] getSelectedButtons() {
        return selectedButtons;
    }
}
