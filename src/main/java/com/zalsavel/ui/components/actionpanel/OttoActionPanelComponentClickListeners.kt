package com.zalsavel.ui.components.actionpanel

import android.os.Parcelable

/**
 * Takes over the action panel's clicks; without one the panel dismisses itself. It travels in the
 * panel's arguments, so it is Parcelable.
 */
interface OttoActionPanelComponentClickListeners : Parcelable {
    fun onOptionSelected(actionPanel: OttoActionPanelComponent, option: OttoActionPanelOption, position: Int)
    fun onCancelCTAClicked(actionPanel: OttoActionPanelComponent)
}
