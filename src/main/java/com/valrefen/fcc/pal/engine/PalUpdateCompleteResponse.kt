package com.valrefen.fcc.pal.engine

/**
 * The PAL engine has run through every manifest; the state holds each manifest's result.
 */
class PalUpdateCompleteResponse(val state: PalEngineState)
