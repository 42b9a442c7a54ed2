/*
 * Copies the SelectControlComponent styleable values into read-only properties at construction.
 * The three strings are null when absent, and error and checked are false when absent. The array
 * is recycled in finally, so it is released even if a read throws; the caller must not use it
 * after passing it in.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

/**
 * Reads every SelectControlComponent attribute once and recycles the array. A control is enabled
 * and clickable unless the layout says otherwise.
 */
class SelectControlComponentAttributes(attrsTypedArray: TypedArray) {

    /**
     * Null when the layout sets no label.
     */
    val label: String?
    val selectControlDefaultContentDescription: String?
    val selectControlErrorContentDescription: String?
    val error: Boolean
    val checked: Boolean
    val enabled: Boolean
    val clickable: Boolean

    /**
     * Each val is assigned once inside the try; if any read throws, construction fails after the
     * recycle.
     */
    init {
        try {
            label = attrsTypedArray.getString(R.styleable.SelectControlComponent_scc_label)
            selectControlDefaultContentDescription =
                attrsTypedArray.getString(R.styleable.SelectControlComponent_scc_defaultContentDescription)
            selectControlErrorContentDescription =
                attrsTypedArray.getString(R.styleable.SelectControlComponent_scc_errorContentDescription)
            error = attrsTypedArray.getBoolean(R.styleable.SelectControlComponent_scc_error, false)
            checked = attrsTypedArray.getBoolean(R.styleable.SelectControlComponent_scc_checked, false)
            enabled = attrsTypedArray.getBoolean(R.styleable.SelectControlComponent_scc_enabled, true)
            clickable = attrsTypedArray.getBoolean(R.styleable.SelectControlComponent_scc_clickable, true)
        } finally {
            attrsTypedArray.recycle()
        }
    }
}
