package com.valrefen.network.ama.exceptions

/**
 * Another command execution holds the AMA manager's lock.
 */
class AmaManagerBusyException : Exception("AMA manager is busy executing another command")
