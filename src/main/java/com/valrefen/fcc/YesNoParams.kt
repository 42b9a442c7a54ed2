package com.valrefen.fcc

import com.valrefen.network.freeway.models.YesNoParam

/**
 * The Freeway flag for a yes/no answer.
 */
internal fun Boolean.toYesNoParam(): YesNoParam = if (this) YesNoParam.YES else YesNoParam.NO
