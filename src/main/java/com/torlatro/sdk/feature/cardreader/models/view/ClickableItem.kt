/*
 * Pairs an Android view with a float rectangle as one immutable value.
 */
package com.torlatro.sdk.feature.cardreader.models.view

import android.graphics.RectF
import android.view.View

internal data class ClickableItem(val view: View, val rect: RectF)
