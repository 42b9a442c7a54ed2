/*
 * Reads the header type from styled attributes once, at construction, and uses DEFAULT when the
 * attribute is unset.
 */
package com.zalsavel.ui.components.sectionheader

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

data class OttoSectionHeaderComponentAttributes(val attrsTypedArray: TypedArray) {

    var sectionHeaderTypes: SectionHeaderTypes = SectionHeaderTypes.DEFAULT

    init {
        try {
            sectionHeaderTypes = SectionHeaderTypes.findByValue(
                attrsTypedArray.getInt(
                    R.styleable.OttoSectionHeaderComponent_sh_type,
                    SectionHeaderTypes.DEFAULT.value
                )
            )
        } finally {
            // This runs even if reading throws, and the held array is then recycled, so it must
            // not be read afterward.
            attrsTypedArray.recycle()
        }
    }
}
