package com.valrefen.castles.comm.initialization

/**
 * One part of the terminal that InitCoordinator sets up (a reader, its kernel, the BIN whitelist).
 */
interface CastlesInitializer {
    fun initialize()
}
