package com.zalsavel.ui.components.selectcomponent

/**
 * A null block installs a listener that ignores clicks, replacing any earlier one.
 */
fun SelectComponent.setOnSingleItemClickedListener(block: ((SelectOption, Int) -> Unit)?) {
    setOnSingleItemClickedListener(object : SelectComponent.OnSingleItemClicked {
        override fun singleItemClicked(option: SelectOption, position: Int) {
            block?.invoke(option, position)
        }
    })
}

/**
 * Same wrapping: a null block yields a listener that does nothing.
 */
fun SelectComponent.setOnMultipleItemsSelectedListener(block: ((List<SelectOption>) -> Unit)?) {
    setOnMultipleItemsSelectedListener(object : SelectComponent.OnMultipleItemsSelected {
        override fun multipleItemsSelected(selectedOptions: List<SelectOption>) {
            block?.invoke(selectedOptions)
        }
    })
}

fun SelectComponent.setOnOptionsShownListener(block: (() -> Unit)?) {
    setOnOptionsShownListener(object : SelectComponent.OnOptionsShownListener {
        override fun onOptionsShown() {
            block?.invoke()
        }
    })
}
