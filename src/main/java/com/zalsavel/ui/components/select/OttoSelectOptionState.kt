package com.zalsavel.ui.components.select

/** An option's state in an [OttoSelect]; parcelled by name. */
enum class OttoSelectOptionState {
    DEFAULT,
    SELECTED,
    DISABLED
}
