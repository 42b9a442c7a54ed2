package com.zalsavel.ui.components.listitem

/**
 * value is the integer stored in the li_type attribute. An unmatched value gives STATIC.
 */
enum class ListItemTypes(val value: Int) {
    STATIC(0),
    INTERACTIVE(1);

    companion object {
        fun findByValue(value: Int): ListItemTypes = values().firstOrNull { it.value == value } ?: STATIC
    }
}

/** The split of the row's width between the leading and the trailing column (li_horizontalMode). */
enum class ListItemHorizontalModes(val value: Int) {
    DEFAULT(0),
    AVERAGE(1),
    FLEXIBLE(2);

    companion object {
        fun findByValue(value: Int): ListItemHorizontalModes = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}

/** The leading icon's size (li_leadingIconSize). */
enum class ListItemIconSize(val value: Int) {
    SMALL(0),
    MEDIUM(1),
    LARGE(2);

    companion object {
        fun findByValue(value: Int): ListItemIconSize = values().firstOrNull { it.value == value } ?: MEDIUM
    }
}

/** Where the leading container sits vertically (li_leadingContainerAlignment). */
enum class ListItemLeadingContainerAlignment(val value: Int) {
    TOP(0),
    CENTER(1),
    BOTTOM(2);

    companion object {
        fun findByValue(value: Int): ListItemLeadingContainerAlignment =
            values().firstOrNull { it.value == value } ?: CENTER
    }
}
