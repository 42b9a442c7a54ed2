package com.valrefen.poilib.currency;

/**
 * Which side of the amount a currency symbol goes.
 */
public enum Placement {
    Left,
    Right
}
