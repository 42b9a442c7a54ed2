package com.zalsavel.ui.components.emptystate

import android.view.View

/** Told when the empty state's call-to-action button is clicked. */
interface EmptyStateComponentCallbacks {
    fun onCTAClicked(view: View)
}
