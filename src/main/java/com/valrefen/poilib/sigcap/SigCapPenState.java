/*
 * Lists the pen states UP, GOING_DOWN, DOWN and EOF for signature capture.
 */
package com.valrefen.poilib.sigcap;

public enum SigCapPenState {
    UP,
    GOING_DOWN,
    DOWN,
    EOF
}
