package com.valrefen.network.ama.exceptions

/**
 * An ecosystem event that must not be reported again (type 8 already sent, type 9 version unchanged).
 */
class AmaApiEcosystemEventException(message: String) : AmaApiException(message)
