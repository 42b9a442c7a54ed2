/*
 * These aliases make the older selectcomponent names refer to the select package's own types, so
 * no conversion is needed between the two names.
 */
package com.zalsavel.ui.components.selectcomponent

import com.zalsavel.ui.components.select.OttoSelectOption
import com.zalsavel.ui.components.select.OttoSelectOptionList
import com.zalsavel.ui.components.select.OttoSelectOptionState

/** The deprecated SelectComponent's option types are OttoSelect's. */
typealias SelectOption = OttoSelectOption

typealias SelectOptionList = OttoSelectOptionList

typealias SelectOptionState = OttoSelectOptionState
