package com.valrefen.poilib.flow;

/**
 * The result of a card read that the POS finishes itself (the device hands the flow back).
 */
public class PosFlowPoiEvent {
}
