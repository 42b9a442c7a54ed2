/*
 * Converts the TypedArray obtained for OttoListItemComponent into plain fields in one pass.
 * Integer enum attributes are mapped through findByValue with a default. The rest are read as
 * booleans, floats, drawable ids, resolved colours, strings and optional resource ids. Every field
 * is assigned inside init, and the array is recycled in finally even when a read throws, so the
 * caller must not touch the array afterwards and needs a fresh array for each instance. Only the
 * first three enum fields are var and can change after reading.
 */
package com.zalsavel.ui.components.listitem

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

/**
 * Reads every OttoListItemComponent attribute once and recycles the array. Colours and resource ids
 * that are not set read as 0, which the component's setters ignore; layouts and text appearances
 * that are not set read as null.
 */
class OttoListItemComponentAttributes(attrsTypedArray: TypedArray) {

    var listItemType: ListItemTypes
    var listItemHorizontalMode: ListItemHorizontalModes
    var listItemLeadingContainerAlignment: ListItemLeadingContainerAlignment
    val listItemLeadingIconSize: ListItemIconSize
    val isAllDuplicatedParentStates: Boolean
    val leadingHorizontalWeight: Float

    val leadingIconDrawableResId: Int
    val leadingIconDrawableTintResColor: Int
    val leadingText: String?
    val leadingTextResColor: Int
    val leadingPrimaryText: String?
    val leadingPrimaryTextAppearance: Int?
    val leadingPrimaryTextResColor: Int
    val leadingPrimaryCustomLayout: Int?
    val leadingSecondaryText: String?
    val leadingSecondaryTextAppearance: Int?
    val leadingSecondaryTextResColor: Int
    val leadingSecondaryCustomLayout: Int?

    val trailingPrimaryText: String?
    val trailingPrimaryTextAppearance: Int?
    val trailingPrimaryTextResColor: Int
    val trailingPrimaryCustomLayout: Int?
    val trailingSecondaryText: String?
    val trailingSecondaryTextAppearance: Int?
    val trailingSecondaryTextResColor: Int
    val trailingSecondaryCustomLayout: Int?
    val trailingIconDrawableResId: Int
    val trailingIconDrawableTintResColor: Int

    val leadingIconContentDescription: String?
    val leadingTextContentDescription: String?
    val leadingPrimaryTextContentDescription: String?
    val leadingSecondaryTextContentDescription: String?
    val trailingPrimaryTextContentDescription: String?
    val trailingSecondaryTextContentDescription: String?
    val trailingIconContentDescription: String?
    val listItemGroupContentDescription: String?

    init {
        try {
            // with makes each getter below run on attrsTypedArray. Every val must be assigned
            // exactly once in this block before init ends, or the class does not compile.
            with(attrsTypedArray) {
                // A missing attribute (default STATIC.value) and an unmatched one, such as 5, both
                // give STATIC.
                listItemType = ListItemTypes.findByValue(getInt(R.styleable.OttoListItemComponent_li_type, ListItemTypes.STATIC.value))
                // Missing or unmatched values give DEFAULT; for example, 9 gives DEFAULT.
                listItemHorizontalMode = ListItemHorizontalModes.findByValue(
                    getInt(R.styleable.OttoListItemComponent_li_horizontalMode, ListItemHorizontalModes.DEFAULT.value))
                // Missing or unmatched values give CENTER.
                listItemLeadingContainerAlignment = ListItemLeadingContainerAlignment.findByValue(
                    getInt(R.styleable.OttoListItemComponent_li_leadingContainerAlignment, ListItemLeadingContainerAlignment.CENTER.value))
                // Missing or unmatched values give MEDIUM; for example, 7 gives MEDIUM.
                listItemLeadingIconSize = ListItemIconSize.findByValue(
                    getInt(R.styleable.OttoListItemComponent_li_leadingIconSize, ListItemIconSize.MEDIUM.value))
                // getBoolean returns false when li_duplicateParentStates is not set.
                isAllDuplicatedParentStates = getBoolean(R.styleable.OttoListItemComponent_li_duplicateParentStates, false)
                // 0f when li_leadingHorizontalWeight is not set.
                leadingHorizontalWeight = getFloat(R.styleable.OttoListItemComponent_li_leadingHorizontalWeight, 0f)

                // getResourceId gives 0 when the attribute is not set, and 0 is never a valid
                // resource id.
                leadingIconDrawableResId = getResourceId(R.styleable.OttoListItemComponent_li_leadingIconSrc, 0)
                // getColor resolves to an ARGB colour value, not a colour resource id. An unset
                // attribute reads 0, which is also fully transparent black, so an explicit
                // transparent tint reads the same as no tint.
                leadingIconDrawableTintResColor = getColor(R.styleable.OttoListItemComponent_li_leadingIconTint, 0)
                // getString gives null when the attribute is not set.
                leadingText = getString(R.styleable.OttoListItemComponent_li_leadingText)
                leadingTextResColor = getColor(R.styleable.OttoListItemComponent_li_leadingTextColor, 0)
                leadingPrimaryText = getString(R.styleable.OttoListItemComponent_li_leadingPrimaryText)
                // A text appearance style id, or null when unset.
                leadingPrimaryTextAppearance = resourceIdOrNull(R.styleable.OttoListItemComponent_li_leadingPrimaryTextAppearance)
                leadingPrimaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_leadingPrimaryTextColor, 0)
                // A layout id, or null when unset.
                leadingPrimaryCustomLayout = resourceIdOrNull(R.styleable.OttoListItemComponent_li_leadingPrimaryCustomLayout)
                leadingSecondaryText = getString(R.styleable.OttoListItemComponent_li_leadingSecondaryText)
                leadingSecondaryTextAppearance = resourceIdOrNull(R.styleable.OttoListItemComponent_li_leadingSecondaryTextAppearance)
                leadingSecondaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_leadingSecondaryTextColor, 0)
                leadingSecondaryCustomLayout = resourceIdOrNull(R.styleable.OttoListItemComponent_li_leadingSecondaryCustomLayout)

                // The trailing attributes follow the same pattern as the leading ones: null for
                // unset text, appearance and layout, and 0 for an unset colour.
                trailingPrimaryText = getString(R.styleable.OttoListItemComponent_li_trailingPrimaryText)
                trailingPrimaryTextAppearance = resourceIdOrNull(R.styleable.OttoListItemComponent_li_trailingPrimaryTextAppearance)
                trailingPrimaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_trailingPrimaryTextColor, 0)
                trailingPrimaryCustomLayout = resourceIdOrNull(R.styleable.OttoListItemComponent_li_trailingPrimaryCustomLayout)
                trailingSecondaryText = getString(R.styleable.OttoListItemComponent_li_trailingSecondaryText)
                trailingSecondaryTextAppearance = resourceIdOrNull(R.styleable.OttoListItemComponent_li_trailingSecondaryTextAppearance)
                trailingSecondaryTextResColor = getColor(R.styleable.OttoListItemComponent_li_trailingSecondaryTextColor, 0)
                trailingSecondaryCustomLayout = resourceIdOrNull(R.styleable.OttoListItemComponent_li_trailingSecondaryCustomLayout)
                // The trailing icon id and tint are read like the leading ones, with 0 when unset.
                trailingIconDrawableResId = getResourceId(R.styleable.OttoListItemComponent_li_trailingIconSrc, 0)
                trailingIconDrawableTintResColor = getColor(R.styleable.OttoListItemComponent_li_trailingIconTint, 0)

                // Accessibility descriptions; each is null when its attribute is not set.
                leadingIconContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingIconContentDescription)
                leadingTextContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingTextContentDescription)
                leadingPrimaryTextContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingPrimaryTextContentDescription)
                leadingSecondaryTextContentDescription = getString(R.styleable.OttoListItemComponent_li_leadingSecondaryTextContentDescription)
                trailingPrimaryTextContentDescription = getString(R.styleable.OttoListItemComponent_li_trailingPrimaryTextContentDescription)
                trailingSecondaryTextContentDescription = getString(R.styleable.OttoListItemComponent_li_trailingSecondaryTextContentDescription)
                trailingIconContentDescription = getString(R.styleable.OttoListItemComponent_li_trailingIconContentDescription)
                listItemGroupContentDescription = getString(R.styleable.OttoListItemComponent_li_groupContentDescription)
            }
        } finally {
            attrsTypedArray.recycle()
        }
    }

    /**
     * Maps 0, which is both the getResourceId default and an invalid id, to null, so callers can
     * test for null instead of 0. A set attribute returns its id unchanged.
     */
    private fun TypedArray.resourceIdOrNull(index: Int): Int? = getResourceId(index, 0).takeIf { it != 0 }
}
