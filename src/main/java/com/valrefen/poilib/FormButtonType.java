/*
 * Names three kinds of form button: standard, checkbox and radio.
 */
package com.valrefen.poilib;

public enum FormButtonType {
    STANDARD,
    CHECKBOX,
    RADIO
}
