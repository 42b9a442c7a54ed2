/*
 * Builds a configurable list row: a ConstraintLayout that inflates a fixed layout holding a
 * leading icon/text block, leading and trailing primary and secondary rows, and a trailing icon.
 * It then applies styled XML attributes through the same public setters that callers use later.
 * Construction reads the attributes into a holder object, inflates the layout, and only then runs
 * the setters, because every view getter looks up its child by id. Text and custom-layout setters
 * keep a visibility cascade (item, row container, side container) in step and then call
 * resetUIAlignment, which rebuilds the vertical constraints from the rows that are shown. Type,
 * horizontal mode and leading alignment are written back into the holder so later realignment
 * reuses them.
 */
package com.zalsavel.ui.components.listitem

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import com.zalsavel.ui.extentions.setSelectableItemBackground
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoListItemComponent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Holds the values read from XML and is assigned first in init. listItemType,
     * listItemHorizontalMode and several setters read it, and a lateinit property read before
     * assignment throws.
     */
    private lateinit var componentAttributes: OttoListItemComponentAttributes

    /**
     * Each view getter calls findViewById on every access instead of caching the view, so the
     * getters only resolve after inflateView has added the layout.
     */
    val leadingContainer: View
        get() = findViewById(R.id.list_item_leading_container)

    val leadingIconView: ImageView
        get() = findViewById(R.id.list_item_leading_icon_imageview)

    val leadingTextView: TextView
        get() = findViewById(R.id.list_item_leading_text_textview)

    val leadingPrimaryTextView: TextView
        get() = findViewById(R.id.list_item_leading_primary_text_textview)

    val leadingSecondaryTextView: TextView
        get() = findViewById(R.id.list_item_leading_secondary_text_textview)

    val trailingPrimarySecondaryContainer: View
        get() = findViewById(R.id.list_item_trailing_primary_secondary_container)

    val trailingPrimaryTextView: TextView
        get() = findViewById(R.id.list_item_trailing_primary_text_textview)

    val trailingSecondaryTextView: TextView
        get() = findViewById(R.id.list_item_trailing_secondary_text_textview)

    val trailingIconView: ImageView
        get() = findViewById(R.id.list_item_trailing_icon_imageview)

    val trailingSecondaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_trailing_secondary_container)

    val trailingPrimaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_trailing_primary_container)

    val leadingPrimaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_leading_primary_container)

    val leadingSecondaryContainer: LinearLayoutCompat
        get() = findViewById(R.id.list_item_leading_secondary_container)

    val leadingPrimarySecondaryContainer: ConstraintLayout
        get() = findViewById(R.id.list_item_leading_primary_secondary_container)

    /**
     * Reads through to the attribute holder, so this reports the latest value passed to
     * setListItemType.
     */
    val listItemType: ListItemTypes
        get() = componentAttributes.listItemType

    /**
     * Reports the latest mode passed to setListItemHorizontalMode, or the XML value if none was
     * passed.
     */
    val listItemHorizontalMode: ListItemHorizontalModes
        get() = componentAttributes.listItemHorizontalMode

    /**
     * Set when a custom layout is inflated into the matching container. A non-null value keeps
     * that container shown even after its text is cleared.
     */
    var leadingPrimaryCustomView: View? = null
    var leadingSecondaryCustomView: View? = null
    var trailingPrimaryCustomView: View? = null
    var trailingSecondaryCustomView: View? = null

    /**
     * Order matters: the attributes must exist before initUI reads them, and the layout must be
     * inflated before any getter can find its view.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // Typed array of this component's styleable attributes; the holder constructor reads its
        // values out of it.
        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.OttoListItemComponent)
        componentAttributes = OttoListItemComponentAttributes(attributes)
    }

    private fun inflateView(context: Context) {
        // View.inflate with this row as root makes the layout's views children of the row, which
        // is where the getters' findViewById calls look.
        inflate(context, R.layout.component_list_item, this)
    }

    private fun initUI() {
        // The type is applied first because setTrailingIconDrawable ignores the icon unless the
        // type is INTERACTIVE.
        setListItemType(componentAttributes.listItemType)
        setAllDuplicateParentStates(componentAttributes.isAllDuplicatedParentStates)
        setListItemHorizontalMode(
            componentAttributes.listItemHorizontalMode,
            componentAttributes.leadingHorizontalWeight
        )
        // Size and alignment are set before content, so the first resetUIAlignment triggered by a
        // text setter reuses the stored alignment.
        setLeadingIconSize(componentAttributes.listItemLeadingIconSize)
        setLeadingContainerAlignment(componentAttributes.listItemLeadingContainerAlignment)

        // The icon is set before the leading text. Each of these two setters decides
        // leadingContainer visibility by checking the other, so whichever runs second settles it.
        setLeadingIconDrawable(componentAttributes.leadingIconDrawableResId)
        setLeadingIconTint(componentAttributes.leadingIconDrawableTintResColor)
        setLeadingText(componentAttributes.leadingText)
        setLeadingTextColor(componentAttributes.leadingTextResColor)
        setLeadingPrimaryText(componentAttributes.leadingPrimaryText)
        setLeadingPrimaryTexAppearance(componentAttributes.leadingPrimaryTextAppearance)
        setLeadingPrimaryTextColor(componentAttributes.leadingPrimaryTextResColor)
        // Each custom layout is set after the text of its row. The custom-layout setters force
        // their containers visible, and once the custom view field is set, empty text no longer
        // hides the container.
        setLeadingPrimaryCustomLayout(componentAttributes.leadingPrimaryCustomLayout)
        setLeadingSecondaryText(componentAttributes.leadingSecondaryText)
        setLeadingSecondaryTexAppearance(componentAttributes.leadingSecondaryTextAppearance)
        setLeadingSecondaryTextColor(componentAttributes.leadingSecondaryTextResColor)
        setLeadingSecondaryCustomLayout(componentAttributes.leadingSecondaryCustomLayout)

        setTrailingPrimaryText(componentAttributes.trailingPrimaryText)
        // Here the color is applied before the text appearance, unlike on the leading rows, so a
        // text appearance that defines a text color replaces this one.
        setTrailingPrimaryTextColor(componentAttributes.trailingPrimaryTextResColor)
        setTrailingPrimaryTexAppearance(componentAttributes.trailingPrimaryTextAppearance)
        setTrailingPrimaryCustomLayout(componentAttributes.trailingPrimaryCustomLayout)
        setTrailingSecondaryText(componentAttributes.trailingSecondaryText)
        setTrailingSecondaryTextColor(componentAttributes.trailingSecondaryTextResColor)
        setTrailingSecondaryTexAppearance(componentAttributes.trailingSecondaryTextAppearance)
        setTrailingSecondaryCustomLayout(componentAttributes.trailingSecondaryCustomLayout)
        setTrailingIconDrawable(componentAttributes.trailingIconDrawableResId)
        setTrailingIconTint(componentAttributes.trailingIconDrawableTintResColor)

        // Accessibility
        setLeadingIconContentDescription(componentAttributes.leadingIconContentDescription)
        setLeadingTextContentDescription(componentAttributes.leadingTextContentDescription)
        setLeadingPrimaryTextContentDescription(componentAttributes.leadingPrimaryTextContentDescription)
        setLeadingSecondaryTextContentDescription(componentAttributes.leadingSecondaryTextContentDescription)
        setTrailingPrimaryTextContentDescription(componentAttributes.trailingPrimaryTextContentDescription)
        setTrailingSecondaryTextContentDescription(componentAttributes.trailingSecondaryTextContentDescription)
        setTrailingIconContentDescription(componentAttributes.trailingIconContentDescription)
        // The group description runs after the per-view descriptions and also changes the
        // focusability of the row itself.
        setGroupContentDescription(componentAttributes.listItemGroupContentDescription)
    }

    /**
     * With duplicateParentState on, each listed view takes its drawable state, such as pressed or
     * selected, from its parent, so state-list colors and tints follow the row's state.
     */
    fun setAllDuplicateParentStates(isDuplicateParentStates: Boolean) {
        leadingPrimaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingPrimarySecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingPrimaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingIconView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimarySecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingIconView.isDuplicateParentStateEnabled = isDuplicateParentStates
    }

    /**
     * Null and zero both mean no layout and leave everything unchanged. Otherwise the layout is
     * attached to trailingSecondaryContainer, that container and the trailing pair container are
     * shown, and constraints are rebuilt because a second trailing row may now be visible.
     */
    fun setTrailingSecondaryCustomLayout(customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            // Keeps the value returned by inflate; setTrailingSecondaryText only checks it for
            // non-null.
            trailingSecondaryCustomView = LayoutInflater
                .from(context)
                .inflate(customLayout, trailingSecondaryContainer)
            setVisibilityVisibleOrGone(trailingSecondaryContainer, true)
            setVisibilityVisibleOrGone(trailingPrimarySecondaryContainer, true)
            resetUIAlignment()
        }
    }

    /**
     * Same flow as the secondary variant, but for the trailing primary container.
     */
    fun setTrailingPrimaryCustomLayout(customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            trailingPrimaryCustomView = LayoutInflater
                .from(context)
                .inflate(customLayout, trailingPrimaryContainer)
            setVisibilityVisibleOrGone(trailingPrimaryContainer, true)
            setVisibilityVisibleOrGone(trailingPrimarySecondaryContainer, true)
            resetUIAlignment()
        }
    }

    /**
     * Null or zero is ignored. Otherwise the layout is attached to the leading secondary
     * container, both leading containers are shown, and the alignment is recomputed.
     */
    fun setLeadingSecondaryCustomLayout(customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            LayoutInflater
                .from(context)
                .inflate(customLayout, leadingSecondaryContainer)
            // The child at index 1 is taken as the custom view. This relies on the container
            // already holding one child ahead of the inflated layout.
            leadingSecondaryCustomView = leadingSecondaryContainer.getChildAt(1)

            setVisibilityVisibleOrGone(leadingSecondaryContainer, true)
            setVisibilityVisibleOrGone(leadingPrimarySecondaryContainer, true)
            resetUIAlignment()
        }
    }

    fun setLeadingPrimaryCustomLayout(customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            LayoutInflater
                .from(context)
                .inflate(customLayout, leadingPrimaryContainer)
            // Same index rule as the secondary variant: the custom view is expected as the
            // container's second child.
            leadingPrimaryCustomView = leadingPrimaryContainer.getChildAt(1)
            setVisibilityVisibleOrGone(leadingPrimaryContainer, true)
            setVisibilityVisibleOrGone(leadingPrimarySecondaryContainer, true)
            resetUIAlignment()
        }
    }

    /**
     * Zero is the "unset" sentinel, so a fully transparent color, which is also 0, cannot be
     * applied through this overload. The Int is wrapped as one color for every state.
     */
    fun setTrailingIconTint(drawableTintColorResColor: Int) {
        if (drawableTintColorResColor == 0) return
        ImageViewCompat.setImageTintList(
            trailingIconView,
            ColorStateList.valueOf(drawableTintColorResColor)
        )
    }

    /**
     * The trailing icon is shown only for INTERACTIVE rows; for other types the call does nothing.
     * A zero id is ignored and never hides an icon that is already shown.
     */
    fun setTrailingIconDrawable(drawableResId: Int) {
        if (componentAttributes.listItemType != ListItemTypes.INTERACTIVE) return

        if (drawableResId != 0) {
            trailingIconView.setImageResource(drawableResId)
            setVisibilityVisibleOrGone(trailingIconView, true)
            resetUIAlignment()
        }
    }

    /**
     * Same type gate as the resource overload. A null drawable is ignored rather than hiding the
     * icon.
     */
    fun setTrailingIconDrawable(drawable: Drawable?) {
        if (componentAttributes.listItemType != ListItemTypes.INTERACTIVE || drawable == null) return
        trailingIconView.setImageDrawable(drawable)
        setVisibilityVisibleOrGone(trailingIconView, true)
        resetUIAlignment()
    }

    /**
     * Null keeps the current appearance. Any non-null style id is applied to the trailing
     * secondary text.
     */
    fun setTrailingSecondaryTexAppearance(textAppearance: Int?) {
        textAppearance?.let {
            TextViewCompat.setTextAppearance(trailingSecondaryTextView, textAppearance)
        }
    }

    fun setTrailingPrimaryTexAppearance(textAppearance: Int?) {
        textAppearance?.let {
            TextViewCompat.setTextAppearance(trailingPrimaryTextView, textAppearance)
        }
    }

    /**
     * Cascade for the trailing secondary row. The text view shows only for non-empty text, its
     * container also stays up while a custom view exists, and the trailing pair container shows if
     * either trailing container is visible. For example, passing "" with no custom view and no
     * primary row hides all three.
     */
    fun setTrailingSecondaryText(text: String?) {
        trailingSecondaryTextView.text = text
        setVisibilityVisibleOrGone(
            trailingSecondaryTextView,
            !text.isNullOrEmpty()
        )

        setVisibilityVisibleOrGone(
            trailingSecondaryContainer,
            !text.isNullOrEmpty() || trailingSecondaryCustomView != null
        )

        // This reads the visibility written just above, so the two preceding calls must run first.
        setVisibilityVisibleOrGone(
            trailingPrimarySecondaryContainer,
            trailingPrimaryContainer.visibility == View.VISIBLE
                    || trailingSecondaryContainer.visibility == View.VISIBLE
        )
        // Realigns because the row count may have changed between one and two.
        resetUIAlignment()
    }

    /**
     * Mirror of setTrailingSecondaryText for the primary row. Null and empty text behave the same
     * way.
     */
    fun setTrailingPrimaryText(text: String?) {
        trailingPrimaryTextView.text = text
        setVisibilityVisibleOrGone(
            trailingPrimaryTextView,
            !text.isNullOrEmpty()
        )

        setVisibilityVisibleOrGone(
            trailingPrimaryContainer,
            !text.isNullOrEmpty() || trailingPrimaryCustomView != null
        )

        setVisibilityVisibleOrGone(
            trailingPrimarySecondaryContainer,
            trailingPrimaryContainer.visibility == View.VISIBLE
                    || trailingSecondaryContainer.visibility == View.VISIBLE
        )
        resetUIAlignment()
    }

    /**
     * Null keeps the current appearance of the leading secondary text.
     */
    fun setLeadingSecondaryTexAppearance(textAppearance: Int?) {
        textAppearance?.let {
            TextViewCompat.setTextAppearance(leadingSecondaryTextView, textAppearance)
        }
    }

    fun setLeadingPrimaryTexAppearance(textAppearance: Int?) {
        textAppearance?.let {
            TextViewCompat.setTextAppearance(leadingPrimaryTextView, textAppearance)
        }
    }

    /**
     * Same cascade as the trailing setters, applied to the leading secondary row and the leading
     * pair container.
     */
    fun setLeadingSecondaryText(text: String?) {
        leadingSecondaryTextView.text = text
        setVisibilityVisibleOrGone(leadingSecondaryTextView, !text.isNullOrEmpty())
        setVisibilityVisibleOrGone(
            leadingSecondaryContainer,
            !text.isNullOrEmpty() || leadingSecondaryCustomView != null
        )
        setVisibilityVisibleOrGone(
            leadingPrimarySecondaryContainer,
            leadingPrimaryContainer.visibility == View.VISIBLE
                    || leadingSecondaryContainer.visibility == View.VISIBLE
        )
        resetUIAlignment()
    }

    /**
     * Leading primary version of the cascade. For example, text "A" shows the text view, its
     * container and the leading pair container, then realigns.
     */
    fun setLeadingPrimaryText(text: String?) {
        leadingPrimaryTextView.text = text
        setVisibilityVisibleOrGone(leadingPrimaryTextView, !text.isNullOrEmpty())
        setVisibilityVisibleOrGone(
            leadingPrimaryContainer,
            !text.isNullOrEmpty() || leadingPrimaryCustomView != null
        )
        setVisibilityVisibleOrGone(
            leadingPrimarySecondaryContainer,
            leadingPrimaryContainer.visibility == View.VISIBLE
                    || leadingSecondaryContainer.visibility == View.VISIBLE
        )
        resetUIAlignment()
    }

    /**
     * The leading text shares leadingContainer with the icon, and the container stays shown while
     * either has content. Unlike the row text setters, this one does not rebuild constraints.
     */
    fun setLeadingText(text: String?) {
        leadingTextView.text = text
        setVisibilityVisibleOrGone(leadingTextView, !text.isNullOrEmpty())
        setVisibilityVisibleOrGone(
            leadingContainer,
            !text.isNullOrEmpty() || leadingIconView.visibility == View.VISIBLE
        )
    }

    /**
     * The Int overloads treat 0 as "no color" and return early; the ColorStateList overloads do
     * the same for null. Neither kind can clear a color once it is set.
     */
    fun setLeadingPrimaryTextColor(textColor: Int) {
        if (textColor == 0) return
        leadingPrimaryTextView.setTextColor(textColor)
    }

    fun setLeadingPrimaryTextColor(textColor: ColorStateList?) {
        if (textColor == null) return
        leadingPrimaryTextView.setTextColor(textColor)
    }

    fun setLeadingSecondaryTextColor(textColor: Int) {
        if (textColor == 0) return
        leadingSecondaryTextView.setTextColor(textColor)
    }

    fun setLeadingSecondaryTextColor(textColor: ColorStateList?) {
        if (textColor == null) return
        leadingSecondaryTextView.setTextColor(textColor)
    }

    fun setTrailingPrimaryTextColor(textColor: Int) {
        if (textColor == 0) return
        trailingPrimaryTextView.setTextColor(textColor)
    }

    fun setTrailingPrimaryTextColor(textColor: ColorStateList?) {
        if (textColor == null) return
        trailingPrimaryTextView.setTextColor(textColor)
    }

    fun setTrailingSecondaryTextColor(textColor: Int) {
        if (textColor == 0) return
        trailingSecondaryTextView.setTextColor(textColor)
    }

    fun setTrailingSecondaryTextColor(textColor: ColorStateList?) {
        if (textColor == null) return
        trailingSecondaryTextView.setTextColor(textColor)
    }

    fun setLeadingTextColor(textColor: Int) {
        if (textColor == 0) return
        leadingTextView.setTextColor(textColor)
    }

    fun setLeadingTextColor(textColor: ColorStateList?) {
        if (textColor == null) return
        leadingTextView.setTextColor(textColor)
    }

    /**
     * The Int is wrapped with ColorStateList.valueOf, so it is used as a color value; 0 is
     * skipped.
     */
    fun setLeadingIconTint(drawableTintResColor: Int) {
        if (drawableTintResColor == 0) return
        ImageViewCompat.setImageTintList(
            leadingIconView,
            ColorStateList.valueOf(drawableTintResColor)
        )
    }

    /**
     * A null tint is ignored, so an existing tint stays.
     */
    fun setLeadingIconTint(drawableTintColor: ColorStateList?) {
        if (drawableTintColor == null) return
        ImageViewCompat.setImageTintList(
            leadingIconView,
            drawableTintColor
        )
    }

    /**
     * A zero id clears the image and hides the icon. The container stays visible if the leading
     * text is non-empty.
     */
    fun setLeadingIconDrawable(drawableResId: Int) {
        leadingIconView.setImageResource(drawableResId)
        setVisibilityVisibleOrGone(leadingIconView, drawableResId != 0)
        setVisibilityVisibleOrGone(
            leadingContainer,
            drawableResId != 0 || !leadingTextView.text.isNullOrEmpty()
        )
    }

    /**
     * A null drawable clears the image and hides the icon; the container then depends only on the
     * leading text.
     */
    fun setLeadingIconDrawable(drawable: Drawable?) {
        leadingIconView.setImageDrawable(drawable)
        setVisibilityVisibleOrGone(leadingIconView, drawable != null)
        setVisibilityVisibleOrGone(
            leadingContainer,
            drawable != null || !leadingTextView.text.isNullOrEmpty()
        )
    }

    /**
     * SMALL, MEDIUM and LARGE map to dimension resources read in pixels. The existing layout
     * params are changed in place, so requestLayout is needed to get the new size measured.
     */
    fun setLeadingIconSize(type: ListItemIconSize) {
        val imageSize = when (type) {
            ListItemIconSize.SMALL -> resources.getDimensionPixelSize(R.dimen.icon_size_small)
            ListItemIconSize.MEDIUM -> resources.getDimensionPixelSize(R.dimen.grid_3x)
            ListItemIconSize.LARGE -> resources.getDimensionPixelSize(R.dimen.grid_5x)
        }
        leadingIconView.layoutParams.width = imageSize
        leadingIconView.layoutParams.height = imageSize
        leadingIconView.requestLayout()
    }

    /**
     * The type is stored first so resetUIAlignment can apply it again. Both vertical edges are
     * cleared before reconnecting, so switching from CENTER to TOP drops the bottom link. TOP pins
     * the container to the parent's top, BOTTOM to its bottom, and CENTER to both, which centers
     * it between them.
     */
    fun setLeadingContainerAlignment(type: ListItemLeadingContainerAlignment) {
        componentAttributes.listItemLeadingContainerAlignment = type

        val constraintSet = ConstraintSet()
        // clone copies the current constraints of every child, so applyTo changes only the edges
        // touched below.
        constraintSet.clone(this)

        constraintSet.clear(R.id.list_item_leading_container, TOP)
        constraintSet.clear(R.id.list_item_leading_container, BOTTOM)

        when (type) {
            ListItemLeadingContainerAlignment.TOP -> {
                constraintSet.connect(R.id.list_item_leading_container, TOP, PARENT_ID, TOP)
            }

            ListItemLeadingContainerAlignment.CENTER -> {
                constraintSet.connect(R.id.list_item_leading_container, TOP, PARENT_ID, TOP)
                constraintSet.connect(R.id.list_item_leading_container, BOTTOM, PARENT_ID, BOTTOM)
            }

            ListItemLeadingContainerAlignment.BOTTOM -> {
                constraintSet.connect(R.id.list_item_leading_container, BOTTOM, PARENT_ID, BOTTOM)
            }

            else -> {}
        }
        constraintSet.applyTo(this)
    }

    /**
     * Stores the type and then sizes the row. STATIC uses the grid_6x minimum height, grid_1p5x
     * top and bottom padding and grid_2x side padding. INTERACTIVE uses the grid_8x minimum
     * height, grid_2x padding on all sides and a selectable item background.
     */
    fun setListItemType(listItemType: ListItemTypes) {
        componentAttributes.listItemType = listItemType
        val padding = resources.getDimensionPixelSize(R.dimen.grid_2x)
        val paddingSmall = resources.getDimensionPixelSize(R.dimen.grid_1p5x)
        val minHeightInteractive = resources.getDimensionPixelSize(R.dimen.grid_8x)
        val minHeightStatic = resources.getDimensionPixelSize(R.dimen.grid_6x)

        when (listItemType) {
            ListItemTypes.STATIC -> {
                minHeight = minHeightStatic
                setPadding(padding, paddingSmall, padding, paddingSmall)
            }

            ListItemTypes.INTERACTIVE -> {
                minHeight = minHeightInteractive
                setPadding(padding, padding, padding, padding)
                setSelectableItemBackground()
            }

            else -> {}
        }
    }

    /**
     * In the three listed modes the weights of the leading and trailing pair containers sum to 10.
     * FLEXIBLE gives the leading side the weight passed in and the trailing side the rest: 4f
     * gives 4 and 6, the default 0f gives 0 and 10, and 12f leaves -2 for trailing. DEFAULT splits
     * 6.2 to 3.8, and AVERAGE splits 5 to 5.
     */
    fun setListItemHorizontalMode(
        listItemHorizontalMode: ListItemHorizontalModes,
        leadingHorizontalWeight: Float = 0f
    ) {
        componentAttributes.listItemHorizontalMode = listItemHorizontalMode
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        when (listItemHorizontalMode) {
            ListItemHorizontalModes.FLEXIBLE -> {
                constraintSet.setHorizontalWeight(
                    R.id.list_item_leading_primary_secondary_container,
                    leadingHorizontalWeight
                )
                constraintSet.setHorizontalWeight(
                    R.id.list_item_trailing_primary_secondary_container,
                    10 - leadingHorizontalWeight
                )
            }

            ListItemHorizontalModes.DEFAULT -> {
                constraintSet.setHorizontalWeight(
                    R.id.list_item_leading_primary_secondary_container,
                    6.2f
                )
                constraintSet.setHorizontalWeight(
                    R.id.list_item_trailing_primary_secondary_container,
                    3.8f
                )
            }

            ListItemHorizontalModes.AVERAGE -> {
                constraintSet.setHorizontalWeight(
                    R.id.list_item_leading_primary_secondary_container,
                    5f
                )
                constraintSet.setHorizontalWeight(
                    R.id.list_item_trailing_primary_secondary_container,
                    5f
                )
            }

            else -> {}
        }
        constraintSet.applyTo(this)
    }

    /**
     * True when either side shows both its primary and its secondary container. For example,
     * leading primary and secondary text give true even with an empty trailing side.
     */
    private fun isDoubleRows(): Boolean {
        val doubleRowsLeading = leadingPrimaryContainer.visibility == View.VISIBLE
                && leadingSecondaryContainer.visibility == View.VISIBLE
        val doubleRowsTrailing = trailingPrimaryContainer.visibility == View.VISIBLE
                && trailingSecondaryContainer.visibility == View.VISIBLE
        return doubleRowsLeading || doubleRowsTrailing
    }

    /**
     * Recomputes vertical anchoring after content changes. The leading alignment is applied first
     * in its own ConstraintSet pass, and this pass then clones the result. With two rows, the
     * bottom links of both pair containers are cleared. With one row, the leading container is
     * tied to both parent edges whatever alignment was stored, and the leading pair container is
     * tied to the bottom.
     */
    fun resetUIAlignment() {
        val isDoubleRows = isDoubleRows()
        // True whenever the trailing pair container is shown, whether it holds one row or two.
        val trailingHaveSecondaryRow =
            trailingPrimarySecondaryContainer.visibility == View.VISIBLE
        setLeadingContainerAlignment(componentAttributes.listItemLeadingContainerAlignment)

        val constraintSet = ConstraintSet()
        constraintSet.clone(this)

        if (isDoubleRows) {
            constraintSet.clear(R.id.list_item_leading_primary_secondary_container, BOTTOM)
            constraintSet.clear(R.id.list_item_trailing_primary_secondary_container, BOTTOM)
        } else {
            constraintSet.connect(
                R.id.list_item_leading_container,
                TOP,
                PARENT_ID,
                TOP
            )
            constraintSet.connect(
                R.id.list_item_leading_container,
                BOTTOM,
                PARENT_ID,
                BOTTOM
            )
            constraintSet.connect(
                R.id.list_item_leading_primary_secondary_container,
                BOTTOM,
                PARENT_ID,
                BOTTOM
            )
        }

        // Example: the leading side shows primary and secondary text and the trailing side shows
        // only primary text. Both flags are true, so the trailing icon loses its bottom link. With
        // no trailing content the flag is false, and the trailing pair container and the icon are
        // both tied to the parent's bottom.
        if (isDoubleRows && trailingHaveSecondaryRow) {
            constraintSet.clear(R.id.list_item_trailing_icon_imageview, BOTTOM)
        } else {
            constraintSet.connect(
                R.id.list_item_trailing_primary_secondary_container,
                BOTTOM,
                PARENT_ID,
                BOTTOM
            )
            constraintSet.connect(
                R.id.list_item_trailing_icon_imageview,
                BOTTOM,
                PARENT_ID,
                BOTTOM
            )
        }
        // Writes the constraints back, overriding what setLeadingContainerAlignment applied
        // wherever the same edges were touched here.
        constraintSet.applyTo(this)
    }

    // Accessibility
    fun setLeadingIconContentDescription(contentDescription: String?) {
        // Content descriptions are assigned as given, so null clears an earlier one.
        leadingIconView.contentDescription = contentDescription
    }

    fun setLeadingTextContentDescription(contentDescription: String?) {
        leadingTextView.contentDescription = contentDescription
    }

    fun setLeadingPrimaryTextContentDescription(contentDescription: String?) {
        leadingPrimaryTextView.contentDescription = contentDescription
    }

    fun setLeadingSecondaryTextContentDescription(contentDescription: String?) {
        leadingSecondaryTextView.contentDescription = contentDescription
    }

    fun setTrailingPrimaryTextContentDescription(contentDescription: String?) {
        trailingPrimaryTextView.contentDescription = contentDescription
    }

    fun setTrailingSecondaryTextContentDescription(contentDescription: String?) {
        trailingSecondaryTextView.contentDescription = contentDescription
    }

    fun setTrailingIconContentDescription(contentDescription: String?) {
        trailingIconView.contentDescription = contentDescription
    }

    /**
     * Sets both pair containers back to automatic accessibility importance and makes the whole row
     * focusable. The row description is set only for non-empty input, so null or "" keeps any
     * earlier one.
     */
    fun setGroupContentDescription(contentDescription: String?) {
        leadingPrimarySecondaryContainer.importantForAccessibility =
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        trailingPrimarySecondaryContainer.importantForAccessibility =
            IMPORTANT_FOR_ACCESSIBILITY_AUTO
        isFocusable = true
        if (!contentDescription.isNullOrEmpty()) {
            this.contentDescription = contentDescription
        }
    }
}
