package com.valrefen.poilib;

/**
 * PoiCardType: Types of Card for a Card being operated on.
 */
public enum PoiCardType {
    /**
     * CREDIT: Credit transaction
     */
    CREDIT,
    /**
     * DEBIT: Debit transaction
     */
    DEBIT,
    /**
     * GIFT_CARD: Gift transaction
     */
    GIFT_CARD,
    /**
     * EBT_CASH: Cash transaction (EBT)
     */
    EBT_CASH,
    /**
     * EBT_FOOD: Food transaction (EBT)
     */
    EBT_FOOD
}
