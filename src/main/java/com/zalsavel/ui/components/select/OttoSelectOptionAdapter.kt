package com.zalsavel.ui.components.select

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

/**
 * A recycler view adapter that takes in a list of [OttoSelectOption]s and converts them to items
 * in the recycler view.
 * [context] is the context this adapter is used in.
 * [options] is the list of options that need to be added to the recycler view.
 * [selectType] is the value that indicates if this adapter can take in multiple options.
 * [itemClickListener] is an interface that enables the customer of this adapter to know on which
 * list item the user clicked on.
 */
open class OttoSelectOptionAdapter(
    val context: Context,
    val options: List<OttoSelectOption>,
    val selectType: OttoSelectType = OttoSelectType.SINGLE,
    private var itemClickListener: OnItemClicked? = null
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every row inflates the same layout. Only MULTIPLE and SINGLE_RADIO_BUTTON add a leading
     * control, which onBindViewHolder later casts to SelectControlComponent. These casts require
     * the layout root to be an OttoListItemComponent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemLayout =
            LayoutInflater.from(parent.context).inflate(R.layout.list_item_select_option, parent, false)
        when (selectType) {
            OttoSelectType.MULTIPLE -> {
                (itemLayout as OttoListItemComponent).setLeadingPrimaryCustomLayout(R.layout.list_item_select_option_checkbox)
            }
            OttoSelectType.SINGLE_RADIO_BUTTON -> {
                (itemLayout as OttoListItemComponent).setLeadingPrimaryCustomLayout(R.layout.list_item_select_option_radiobutton)
            }
            else -> {
            }
        }
        return SelectOptionViewHolder(itemLayout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = options[position]
        (holder as SelectOptionViewHolder).listItemView.apply {
            setAllDuplicateParentStates(true)
            when (selectType) {
                OttoSelectType.SINGLE_RADIO_BUTTON -> {
                    (leadingPrimaryCustomView as SelectControlComponent).apply {
                        isDuplicateParentStateEnabled = true
                        setLabelText(option.name)
                        setHintText(option.description)
                        // The control is not clickable on its own, so the row's listener is the
                        // only click target.
                        isClickable = false
                        isChecked = option.state == OttoSelectOptionState.SELECTED
                    }
                    setEnabled(option.state != OttoSelectOptionState.DISABLED)
                    setOnClickListener {
                        (leadingPrimaryCustomView as SelectControlComponent).apply {
                            // Checks the control at once; a tap never unchecks a radio. optionClicked
                            // then updates option.state, so later binds show the same value.
                            isChecked = true
                        }
                        optionClicked(option)
                    }
                }
                OttoSelectType.SINGLE -> {
                    setLeadingPrimaryText(option.name)
                    setLeadingSecondaryText(option.description)
                    // In SINGLE mode, bold marks the selected option. The normal weight is set
                    // again on every bind, so a recycled bold row is reset.
                    leadingPrimaryTextView.typeface = if (option.state == OttoSelectOptionState.SELECTED) {
                        Typeface.create(leadingPrimaryTextView.typeface, Typeface.BOLD)
                    } else Typeface.create(leadingPrimaryTextView.typeface, Typeface.NORMAL)
                    // No icon sets 0, which hides the icon a recycled row may still show.
                    setLeadingIconDrawable(option.iconResId ?: 0)

                    val iconColorSelector = ResourcesCompat.getColorStateList(resources, R.color.select_list_item_selector, context.theme)
                    val secondaryColorSelector = ResourcesCompat.getColorStateList(resources, R.color.select_list_item_secondary_selector, context.theme)
                    setLeadingIconTint(iconColorSelector)
                    setLeadingPrimaryTextColor(iconColorSelector)
                    setLeadingSecondaryTextColor(secondaryColorSelector)

                    setTrailingIconDrawable(R.drawable.otto_icon_simpleandarrows_tick_m)
                    // isSelected and isEnabled drive the colour state lists set above and the
                    // tick's visibility.
                    isSelected = option.state == OttoSelectOptionState.SELECTED
                    isEnabled = option.state != OttoSelectOptionState.DISABLED
                    trailingIconView.setVisibilityVisibleOrGone(isSelected)
                    setOnClickListener {
                        optionClicked(option)
                    }
                }
                OttoSelectType.MULTIPLE -> {
                    (leadingPrimaryCustomView as SelectControlComponent).apply {
                        isDuplicateParentStateEnabled = true
                        setLabelText(option.name)
                        setHintText(option.description)
                        isClickable = false
                        isChecked = option.state == OttoSelectOptionState.SELECTED
                    }
                    setEnabled(option.state != OttoSelectOptionState.DISABLED)
                    setOnClickListener {
                        (leadingPrimaryCustomView as SelectControlComponent).apply {
                            isChecked = !isChecked
                        }
                        optionClicked(option)
                    }
                }
            }
        }
    }

    /**
     * Updates the selection state of the options and notifies the click listener
     */
    private fun optionClicked(option: OttoSelectOption) {
        // Taken before the state changes. Because option is the instance held in options, the
        // lookup finds its row.
        val selectedPosition = options.indexOf(option)
        // MULTIPLE toggles the clicked option. Every other type selects it and clears the rest, so
        // exactly one option stays SELECTED. Clicking an already selected option keeps it
        // selected.
        if (selectType == OttoSelectType.MULTIPLE) {
            if (option.state == OttoSelectOptionState.SELECTED) {
                option.state = OttoSelectOptionState.DEFAULT
            } else {
                option.state = OttoSelectOptionState.SELECTED
            }
        } else {
            option.state = OttoSelectOptionState.SELECTED
            // Other options are matched by uuid rather than equality, so options with equal names
            // stay distinct. DISABLED options are left untouched.
            options.filter { it.uuid != option.uuid }.forEach {
                if (it.state == OttoSelectOptionState.SELECTED) {
                    it.state = OttoSelectOptionState.DEFAULT
                }
            }
            // Rebinds the rows, so the cleared option drops its mark and the clicked one shows it.
            notifyDataSetChanged()
        }
        // Called after the model update, so getSelectedItems already reflects this click.
        itemClickListener?.onItemClick(option, selectedPosition)
    }

    override fun getItemCount(): Int {
        return options.size
    }

    /**
     * Returns a list of all the selected items.
     */
    fun getSelectedItems(): List<OttoSelectOption> {
        // Follows list order, not click order. Empty when nothing is selected.
        return options.filter { it.state == OttoSelectOptionState.SELECTED }
    }

    /**
     * A view holder that holds instances of the [OttoListItemComponent] to be added to the
     * recycler view.
     */
    class SelectOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val listItemView = itemView.findViewById<View>(R.id.list_item_option) as OttoListItemComponent
    }

    /**
     * A click listener that enables the customer of this adapter to know on which list item the
     * user clicked on. [option] is the option object that represents the list item.
     * [position] is the position of the list item within the list
     */
    interface OnItemClicked {
        fun onItemClick(option: OttoSelectOption, position: Int)
    }
}
