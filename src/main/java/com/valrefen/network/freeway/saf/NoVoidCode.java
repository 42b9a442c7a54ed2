package com.valrefen.network.freeway.saf;

/**
 * Why a stored record cannot be voided. No code is set yet.
 */
public enum NoVoidCode {
}
