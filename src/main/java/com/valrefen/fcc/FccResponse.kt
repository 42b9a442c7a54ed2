package com.valrefen.fcc

import java.util.UUID

/**
 * The outcome of a lane request, identified by the request's id.
 */
abstract class FccResponse(val id: UUID)
