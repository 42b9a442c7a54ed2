/*
 * Shows a list of SelectOption rows and keeps each option's state in step with user clicks.
 * getView reuses or inflates a row, binds its selected and enabled flags, attaches a click handler
 * and hands the row to populateRowView for text, font, description and the type-specific icon,
 * radio button or checkbox. A click goes through optionClicked, which changes the state of the
 * shared SelectOption objects in place and then calls either the multi-select listener with every
 * selected option or the single-item listener with the clicked one. The adapter reads all counts
 * and items from its own options list.
 */
package com.zalsavel.ui.components.selectcomponent

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.torlatro.internallibgenerator.R

/**
 * An adapter that populates its list with the supplied [SelectOption] list. Takes a [SelectComponent.Type]
 * as a parameter which defines the UI of the component. Also takes listeners of type [OnMultipleItemsSelected]
 * and [OnSingleItemClicked] as parameters, one of which is used depending on the type of UI element.
 */
class SelectComponentAdapter(
    context: Context,
    private var options: List<SelectOption>,
    private val singleItemListener: OnSingleItemClicked,
    private val type: SelectComponent.Type,
    private val multiItemListener: OnMultipleItemsSelected
) :
    ArrayAdapter<SelectOption>(context, R.layout.select_list_item) {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Binds one row; the inflate runs only when there is no convertView, so the view-holder
     * pattern is applied by hand here.
     */
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val currentOption = options[position]

        val theView: View
        val holder: ViewHolder
        // A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups run
        // once per inflated row.
        if (convertView == null) {
            theView = layoutInflater.inflate(R.layout.select_list_item, parent, false)
            holder = ViewHolder(theView)
            theView.tag = holder
        } else {
            theView = convertView
            holder = convertView.tag as ViewHolder
        }
        theView.isSelected = currentOption.state == SelectOptionState.SELECTED
        theView.isEnabled = currentOption.state != SelectOptionState.DISABLED

        // The listener is set again on every bind because a recycled row may last have shown a
        // different option.
        theView.setOnClickListener { optionClicked(currentOption) }

        populateRowView(currentOption, holder)
        return theView
    }

    /**
     * Toggles the clicked option, then notifies the listener that matches the adapter type.
     */
    private fun optionClicked(currentOption: SelectOption) {
        // uncheck / disable an alredy checked checkbox
        if (type == SelectComponent.Type.SINGLE_RADIOBUTTON || currentOption.state != SelectOptionState.SELECTED) {
            // Radio-button lists always select; other types toggle. For example, a MULTI option
            // that is already SELECTED goes back to DEFAULT, while the same click in
            // SINGLE_RADIOBUTTON leaves it SELECTED.
            currentOption.state = SelectOptionState.SELECTED
        } else {
            currentOption.state = SelectOptionState.DEFAULT
        }

        // Multi-select reports the whole current selection, then redraws so the checkboxes and
        // bold text match the new states.
        if (type == SelectComponent.Type.MULTI) {
            multiItemListener.onMultipleItemsSelected(getSelectedItems())
            notifyDataSetChanged()
        } else {
            // The listener is called before the other options are cleared. The position comes from
            // indexOf, which returns the first equal element.
            singleItemListener.onSingleItemClicked(currentOption, options.indexOf(currentOption))
            // uncheck all other buttons (only one can be checked at a time in this view)
            options.filter { it.uuid != currentOption.uuid }
                .forEach {
                    if (it.state == SelectOptionState.SELECTED) {
                        it.state = SelectOptionState.DEFAULT
                    }
                }
        }
    }

    /**
     * Each branch sets both possible values, because a recycled row may still carry the previous
     * option's font, description or icon.
     */
    private fun populateRowView(option: SelectOption, viewHolder: ViewHolder) {
        viewHolder.textView.text = option.name
        // if marked as selected, set bold fontn
        if (option.state == SelectOptionState.SELECTED) {
            // Deriving the new typeface from the current one keeps the font family and changes
            // only the weight.
            viewHolder.textView.typeface = Typeface.create(viewHolder.textView.typeface, Typeface.BOLD)
        } else {
            viewHolder.textView.typeface = Typeface.create(viewHolder.textView.typeface, Typeface.NORMAL)
        }
        option.description?.let {
            viewHolder.descriptionView.text = it
            viewHolder.descriptionView.visibility = View.VISIBLE
        } ?: kotlin.run {
            viewHolder.descriptionView.visibility = View.GONE
        }

        when (type) {
            SelectComponent.Type.SINGLE -> {
                option.iconResId?.let {
                    viewHolder.imageView.setImageResource(it)
                    viewHolder.imageView.contentDescription = option.name
                    viewHolder.imageView.visibility = View.VISIBLE
                } ?: kotlin.run {
                    viewHolder.imageView.visibility = View.GONE
                }
            }
            SelectComponent.Type.SINGLE_RADIOBUTTON -> {
                viewHolder.radioButton.isChecked = option.state == SelectOptionState.SELECTED
                viewHolder.radioButton.visibility = View.VISIBLE
                viewHolder.radioButton.setDefaultContentDescription(option.name)
            }
            SelectComponent.Type.MULTI -> {
                viewHolder.checkBox.isChecked = option.state == SelectOptionState.SELECTED
                viewHolder.checkBox.visibility = View.VISIBLE
                viewHolder.checkBox.setDefaultContentDescription(option.name)
            }
        }
    }

    /**
     * Drop-down rows are inflated fresh each time and show only the name and the enabled flag.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val dropDownView = layoutInflater.inflate(R.layout.select_list_item, parent, false)
        val viewHolder = ViewHolder(dropDownView)
        val option = options[position]
        viewHolder.textView.text = option.name
        dropDownView.isEnabled = option.state != SelectOptionState.DISABLED

        return dropDownView
    }

    /**
     * Reports false as soon as any option is DISABLED, so the list asks isEnabled for each
     * position.
     */
    override fun areAllItemsEnabled(): Boolean = options.none { it.state == SelectOptionState.DISABLED }
    override fun isEnabled(position: Int): Boolean = options[position].state != SelectOptionState.DISABLED

    /**
     * The superclass is built without a data list, so the count and the items must come from
     * options.
     */
    override fun getCount(): Int = options.size
    override fun getItem(position: Int): SelectOption = options[position]

    /**
     * Holds the row's child views; every layout id looked up here must exist in the inflated row.
     */
    inner class ViewHolder(view: View) {
        val textView: TextView = view.findViewById(R.id.select_item_text)
        val descriptionView: TextView = view.findViewById(R.id.select_item_description)
        val imageView: ImageView = view.findViewById(R.id.select_item_icon)
        val checkBox: SelectControlComponent = view.findViewById(R.id.select_item_checkbox)
        val radioButton: SelectControlComponent = view.findViewById(R.id.select_item_radiobutton)
    }

    /**
     * Returns the options currently marked SELECTED, in list order; the list is empty when nothing
     * is selected.
     */
    fun getSelectedItems() = options.filter { it.state == SelectOptionState.SELECTED }

    interface OnSingleItemClicked {
        fun onSingleItemClicked(option: SelectOption, position: Int)
    }

    interface OnMultipleItemsSelected {
        fun onMultipleItemsSelected(selectedOptions: List<SelectOption>)
    }
    /**
     * Performs no filtering: it returns empty results and only invalidates the list, and it turns
     * a result into text by taking the option's name.
     */
    private var noFilter: Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults()

        override fun publishResults(constraint: CharSequence?, results: FilterResults) = notifyDataSetInvalidated()

        override fun convertResultToString(resultValue: Any): String = (resultValue as SelectOption).name
    }
    override fun getFilter(): Filter = noFilter
}
