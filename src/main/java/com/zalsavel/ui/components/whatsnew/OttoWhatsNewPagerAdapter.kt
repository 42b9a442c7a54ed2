/*
 * Builds the pages of a what's-new ViewPager, inflating one new view for each OttoWhatsNewItem.
 * instantiateItem builds a page through getView, adds it to the pager and returns the view itself
 * as the page key. isViewFromObject matches that key by identity, and destroyItem removes the
 * view. getView picks a colour style from the page position, layers a rounded background and fills
 * in the texts. It then styles the CTA button by action type and sends clicks to the listener.
 * isLargeScreen switches between a sheet page with subtitle, close button and indicator, and a
 * card with margins and none of these.
 */
package com.zalsavel.ui.components.whatsnew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setUnderline
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoWhatsNewPagerAdapter(
    val context: Context,
    val items: List<OttoWhatsNewItem>,
    val subTitleText: String?,
    val pagerAdapterListener: OttoWhatsNewPagerAdapterListener,
    val isLargeScreen: Boolean = false,
    var pagerCloseBtnContentDescription: String? = null, // not used on large screen
    var pagerSheetBehaviorIndicatorContentDescription: String? = null // not used on large screen
) : PagerAdapter() {


    /**
     * Both values are resolved to pixels once, at construction. grid2x is the CTA top margin for
     * URL actions and the card margin on large screens; grid3x is the CTA top margin for intent
     * actions.
     */
    private val grid2x = context.resources.getDimensionPixelSize(R.dimen.grid_2x)
    private val grid3x = context.resources.getDimensionPixelSize(R.dimen.grid_3x)

    override fun getCount(): Int {
        return items.size
    }


    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * The parent must be a ViewPager, or this cast throws.
     */
    override fun instantiateItem(parentView: ViewGroup, position: Int): Any {
        val pager = parentView as ViewPager
        val view = getView(position, pager)
        pager.addView(view)
        return view
    }

    override fun destroyItem(parentView: ViewGroup, position: Int, view: Any) {
        parentView.removeView(view as View)
    }

    private fun getView(position: Int, pager: ViewPager): View {
        val item = items[position]
        // attachToRoot is false because instantiateItem adds the view itself. Each call builds a
        // new view, so no styling carries over from another page.
        val view = LayoutInflater.from(pager.context)
            .inflate(R.layout.pager_item_whats_new, pager, false)

        val container: ConstraintLayout = view.findViewById(R.id.pager_container)
        val illustrationView: OttoIllustration = view.findViewById(R.id.pager_illustration)
        val titleTxtView: TextView = view.findViewById(R.id.pager_title)
        val subtitleTxtView: TextView = view.findViewById(R.id.pager_subtitle)
        val descriptionTxtView: TextView = view.findViewById(R.id.pager_description)
        val ctaBtn: Button = view.findViewById(R.id.pager_button_cta)
        val closeBtn: ImageView = view.findViewById(R.id.pager_button_close)
        val sheetBehaviorIndicator: View = view.findViewById(R.id.pager_sheet_behavior_indicator)


        // Styles repeat every four pages. For example, position 5 gives 5 % 4 = 1, which is LILAC.
        val itemStyles = getPagerStyle(position)

        // Background style for all elements
        container.background = setContentBackgroundDrawable(itemStyles.cardColor)

        // Set the illustration to the item
        illustrationView.setImageAndStyle(item.illustrationImage, itemStyles.illustrationStyles)

        // Title text
        titleTxtView.text = context.getString(item.titleTextResId)

        if (!isLargeScreen) {
            subtitleTxtView.text = subTitleText
        }else{
            // On large screens the container's layout params must be LinearLayoutCompat params.
            // The card gets grid2x margins at the sides and bottom and no top margin.
            val layoutParams = container.layoutParams as LinearLayoutCompat.LayoutParams
            layoutParams.setMargins(grid2x, 0, grid2x, grid2x)
            container.layoutParams = layoutParams
        }
        descriptionTxtView.text = context.getString(item.descriptionTextResId)
        setVisibilityVisibleOrGone(subtitleTxtView, !isLargeScreen)
        /** Skip close Button and indicator view for large screen */
        setVisibilityVisibleOrGone(closeBtn, !isLargeScreen)
        setVisibilityVisibleOrGone(sheetBehaviorIndicator, !isLargeScreen)
        /** Skip close Button and indicator view for large screen - ends*/

        /** Setup CTA Button Style */
        when (item.ctaType) {
            is OttoWhatsNewItemActionType.None -> {
                setVisibilityVisibleOrGone(ctaBtn, false)
            }

            is OttoWhatsNewItemActionType.OpenUrl -> {
                setVisibilityVisibleOrGone(ctaBtn, true)
                // URL actions get an underlined link-style button with the smaller grid2x top
                // margin. Intent actions, below, get a secondary button that is not underlined,
                // with the larger grid3x top margin.
                setCTABtnStyle(ctaBtn, grid2x, R.drawable.button_link_selector, R.color.text_link_primary_selector,
                    item.ctaTextResId, true)
            }

            is OttoWhatsNewItemActionType.OpenIntent -> {
                setVisibilityVisibleOrGone(ctaBtn, true)
                setCTABtnStyle(ctaBtn, grid3x, R.drawable.button_secondary_selector_v2, R.color.text_secondary_selector_v2,
                    item.ctaTextResId, false)
            }
        }

        // Each lambda captures this page's item, so the listener learns which page was tapped.
        closeBtn.setOnClickListener { pagerAdapterListener.onCloseBtnClicked(item) }
        ctaBtn.setOnClickListener { pagerAdapterListener.onCTABtnClicked(item) }

        // If an item has no content description resource, the layout's own value stays in place.
        // The close button and indicator always take the adapter's current values, which may be
        // null. Because those are vars read here, changing them only affects pages built
        // afterwards.
        item.illustrationContentDescriptionResId?.let { illustrationView.contentDescription = context.getString(it) }
        closeBtn.contentDescription = pagerCloseBtnContentDescription
        sheetBehaviorIndicator.contentDescription = pagerSheetBehaviorIndicatorContentDescription
        item.ctaContentDescriptionResId?.let { ctaBtn.contentDescription = context.getString(it) }

        return view
    }

    private fun setCTABtnStyle(ctaBtn: Button, topMargin: Int, @DrawableRes drawableResId: Int, textColorRes: Int,
                               ctaTextRes: Int?, isUnderLineBtn: Boolean) {
        val layoutParams = ctaBtn.layoutParams as ConstraintLayout.LayoutParams
        // Only the top margin changes; start, end and bottom keep the values from the layout.
        layoutParams.setMargins(layoutParams.marginStart, topMargin, layoutParams.marginEnd, layoutParams.bottomMargin)
        ctaBtn.layoutParams = layoutParams

        ctaBtn.setBackgroundResource(drawableResId)
        ctaBtn.setTextColor(ResourcesCompat.getColorStateList(context.resources, textColorRes, context.theme)!!)
        // If the text resource is null, the button keeps the text from the layout.
        ctaTextRes?.let { ctaBtn.text = context.getString(it) }

        if (isUnderLineBtn) {
            ctaBtn.setUnderline()
        }

        ctaBtn.setAccessibleTouchTarget()
    }

    private fun getPagerStyle(index: Int): OttoWhatsNewStyles {
        return OttoWhatsNewStyles.findByIndex(index)
    }

    /**
     * Stacks the base background and the card colour of the container into a layered drawable.
     */
    private fun setContentBackgroundDrawable(@ColorRes backgroundColorRes: Int): Drawable {
        val cornerRadius = context.resources.getDimensionPixelSize(R.dimen.corner_radius_large).toFloat()

        // Default background layer
        val backgroundTop = getBackgroundDrawable(cornerRadius, R.color.backgroundDefault)

        // On small screens the bottom layer is the default-colour drawable. On large screens it is
        // a separate layer in the elevated colour.
        val backgroundBottom = if (isLargeScreen) {
            getBackgroundDrawable(cornerRadius, R.color.backgroundDefaultElevated)
        } else {
            backgroundTop
        }

        // Level top background color style
        val backgroundTopColor = getBackgroundDrawable(cornerRadius, backgroundColorRes)

        // LayerDrawable draws its layers in array order, so the style's card colour is painted
        // over the base layer in the same rounded shape.
        return LayerDrawable(arrayOf(backgroundBottom, backgroundTopColor))
    }

    private fun getBackgroundDrawable(cornerRadius: Float, @ColorRes backgroundColor: Int): Drawable {
        val backgroundDrawable = GradientDrawable()
        backgroundDrawable.shape = GradientDrawable.RECTANGLE
        // The eight values are x and y radii for the four corners, so every corner gets the same
        // rounding.
        backgroundDrawable.cornerRadii =
            floatArrayOf(cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius)
        backgroundDrawable.setColor(ResourcesCompat.getColor(context.resources, backgroundColor, context.theme))
        return backgroundDrawable
    }


    /**
     * The host implements this. Both callbacks receive the item of the page whose button was
     * clicked.
     */
    interface OttoWhatsNewPagerAdapterListener {
        fun onCTABtnClicked(ottoWhatsNewItem: OttoWhatsNewItem)
        fun onCloseBtnClicked(ottoWhatsNewItem: OttoWhatsNewItem)
    }
}
