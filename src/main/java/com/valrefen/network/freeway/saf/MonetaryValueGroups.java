package com.valrefen.network.freeway.saf;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * The stored offline amount of each group.
 */
public class MonetaryValueGroups extends LinkedHashMap<MonetaryValueGroup, BigDecimal> {
}
