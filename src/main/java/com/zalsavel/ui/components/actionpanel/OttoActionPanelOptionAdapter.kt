package com.zalsavel.ui.components.actionpanel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.components.listitem.ListItemTypes
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.torlatro.internallibgenerator.R

/**
 * This class is an extension of the [RecyclerView.Adapter] to support two extra view types, header
 * and footer. This adapter has both a [OnItemClicked] implementation,
 * and hooks allowing subclasses to add Headers and Footers.
 *
 *
 * This adapter only supports adding a single header and a single footer.
 */
open class OttoActionPanelOptionAdapter(
    val context: Context,
    val options: List<OttoActionPanelOption>,
    private var itemClickListener: OnItemClicked? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The header and footer types are only produced when hasHeaderView or hasFooterView returns
     * true. Every other position is TYPE_ITEM.
     */
    private val TYPE_HEADER = 0
    private val TYPE_ITEM = 1
    private val TYPE_FOOTER = 2

    /**
     * Read once at construction and reused as the left and right padding of every item row.
     */
    private val grid3x =
        context.resources.getDimensionPixelSize(R.dimen.grid_3x)

    /**
     * Returns the view type of the item at <var>position</var> for the purposes of view recycling.
     *
     * The default implementation of this method returns TYPE_HEADER for a view at position 0 if hasHeaderView returns true.
     * It also returns TYPE_FOOTER for a view at the last position if hasFooterView returns true.
     * All other views will be TYPE_ITEM
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            // The header check runs first, so position 0 is a header whenever one is enabled, even
            // with no options. With only a footer and no options, position 0 is the footer.
            hasHeaderView() && position == 0 -> TYPE_HEADER
            // This relies on itemCount already counting the footer. For example, 3 options with a
            // header and footer give 5 positions: header 0, items 1 to 3, footer 4.
            hasFooterView() && position == itemCount - 1 -> TYPE_FOOTER
            else -> TYPE_ITEM
        }
    }

    /**
     * Returns the header id for the desired header layout. If this method returns a non-null value
     * then [getHeaderViewHolder] must also return a non-null [RecyclerView.ViewHolder] object.
     */
    @LayoutRes
    open fun getHeaderViewLayout(): Int? {
        return null
    }

    /**
     * Returns an override of [RecyclerView.ViewHolder] for the obtained headerId above.
     */
    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder? {
        return null
    }

    /**
     * Determines whether a ViewHolder should be a header
     */
    open fun hasHeaderView(): Boolean {
        return false
    }

    /**
     * Called to display the header data at the specified position. This method should update the
     * contents of the [ViewHolder.itemView] to reflect the header at the
     * given position.
     */
    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    /**
     * Returns the layout id for the desired footer layout. If this method returns a non-null value
     * then [getFooterViewHolder] must also return a non-null [RecyclerView.ViewHolder] object.
     */
    @LayoutRes
    open fun getFooterViewLayout(): Int? {
        return null
    }

    /**
     * Returns an override of [RecyclerView.ViewHolder] for the obtained footerId above.
     */
    open fun getFooterViewHolder(view: View): RecyclerView.ViewHolder? {
        return null
    }

    /**
     * Determines whether a ViewHolder should be a footer
     */
    open fun hasFooterView(): Boolean {
        return false
    }

    /**
     * Called to display the footer data at the specified position. This method should update the
     * contents of the [ViewHolder.itemView] to reflect the footer at the
     * given position.
     */
    open fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val recyclerViewHolder: RecyclerView.ViewHolder?
        when (viewType) {
            TYPE_HEADER -> {
                val headerViewLayout = getHeaderViewLayout()
                if (headerViewLayout != null) {
                    val headerView =
                        LayoutInflater.from(parent.context).inflate(headerViewLayout, parent, false)
                    recyclerViewHolder = getHeaderViewHolder(headerView)
                } else {
                    recyclerViewHolder = null
                }
            }
            TYPE_ITEM -> {
                val optionView = LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_action_panel_option, parent, false
                )
                recyclerViewHolder = ViewHolder(optionView)
            }
            TYPE_FOOTER -> {
                val footerViewLayout = getFooterViewLayout()
                if (footerViewLayout != null) {
                    val footerView =
                        LayoutInflater.from(parent.context).inflate(footerViewLayout, parent, false)
                    recyclerViewHolder = getFooterViewHolder(footerView)
                } else {
                    recyclerViewHolder = null
                }
            }
            else -> {
                recyclerViewHolder = null
            }
        }

        // Reached when a header or footer is enabled but its layout or holder override returns
        // null, or for an unknown view type.
        return recyclerViewHolder
            ?: throw IllegalArgumentException("The view does not have a ViewHolder. You cannot pass arbitrary views to this method, they should be created by the Adapter")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_HEADER -> {
                onBindHeaderViewHolder(holder, position)
            }
            TYPE_ITEM -> {
                // This maps the adapter position to an options index. Only a header shifts it,
                // because the footer always comes after the last option.
                val option = options[getItemPosition(position)]
                // TYPE_ITEM holders are always created as this adapter's ViewHolder in
                // onCreateViewHolder.
                val itemView = (holder as ViewHolder).listItemView
                itemView.setListItemType(ListItemTypes.INTERACTIVE)
                itemView.setLeadingPrimaryText(option.optionLabel)
                // Horizontal padding is set on every bind, but the vertical padding from the
                // layout is kept.
                itemView.setPadding(
                    grid3x,
                    itemView.paddingTop,
                    grid3x,
                    itemView.paddingBottom
                )
                // Without a custom icon, a right arrow is shown with the secondary tint. A custom
                // icon uses the default tint instead. Destructive options use the error colour in
                // both cases.
                if (option.optionIconResId == null) {
                    itemView.setTrailingIconDrawable(R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m)
                    val trailingIconColor =
                        if (option.optionIsDestructive) R.color.iconErrorSmall else R.color.iconSecondary
                    itemView.setTrailingIconTint(
                        ResourcesCompat.getColor(
                            itemView.resources,
                            trailingIconColor,
                            itemView.context.theme
                        )
                    )
                } else {
                    itemView.setTrailingIconDrawable(option.optionIconResId!!)
                    val trailingIconColor =
                        if (option.optionIsDestructive) R.color.iconErrorSmall else R.color.iconDefault
                    itemView.setTrailingIconTint(
                        ResourcesCompat.getColor(
                            itemView.resources,
                            trailingIconColor,
                            itemView.context.theme
                        )
                    )
                }
                itemView.setGroupContentDescription(option.optionContentDescription)
                // Destructive options also colour the label, not just the icon.
                val primaryTextTint = if (option.optionIsDestructive) R.color.textError else R.color.textDefault
                itemView.setLeadingPrimaryTextColor(
                    ResourcesCompat.getColor(
                        itemView.resources,
                        primaryTextTint,
                        itemView.context.theme
                    )
                )
                // The listener is read when the row is clicked, so a later setOnItemClickListener
                // also applies to rows that are already bound. The position passed is the adapter
                // position, which is one higher than the options index when a header is shown.
                itemView.setOnClickListener { itemClickListener?.onItemClick(option, position) }
            }
            TYPE_FOOTER -> {
                onBindFooterViewHolder(holder, position)
            }
        }
    }

    /**
     * Determines the actual position for a *data* object when there are multiple view types at
     * different positions.
     */
    private fun getItemPosition(position: Int): Int {
        // if the view has a header at position 0, subtract 1 from the position
        // since position 0 is the header and position 1 is the first menu item
        return when {
            // hasHeaderView must return the same value here as in getItemCount and
            // getItemViewType, or rows and options indexes drift apart.
            hasHeaderView() -> {
                position - 1
            }
            else -> {
                position
            }
        }
    }

    /**
     * Header and footer each add one row to the number of options.
     */
    override fun getItemCount(): Int {
        return options.size + (if (hasHeaderView()) 1 else 0) + (if (hasFooterView()) 1 else 0)
    }

    fun setOnItemClickListener(itemClickListener: OnItemClicked) {
        this.itemClickListener = itemClickListener
    }

    /**
     * A [RecyclerView.ViewHolder] that has a container for all of the fields.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val listItemView: OttoListItemComponent = view.findViewById(R.id.list_item_option)
    }

    /**
     * Callback for a [RecyclerView.ViewHolder] item click
     */
    interface OnItemClicked {
        fun onItemClick(option: OttoActionPanelOption, position: Int)
    }
}
