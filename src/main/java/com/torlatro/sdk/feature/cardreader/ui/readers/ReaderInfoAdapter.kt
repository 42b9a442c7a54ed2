/*
 * Feeds a RecyclerView with three kinds of row about a card reader: a label and value detail row,
 * a presentation row with image, name and connected indicator, and an updating row with a tinted
 * progress bar. Callers swap the whole list through update, which triggers a full rebind.
 * getItemViewType reads each item's viewType so onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder casts the item to that holder's type. Forget-reader clicks on either reader
 * row are passed, with that row's reader state, to the callback given at construction.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.torlatro.sdk.commons.accessibility.setContentDescriptionForNumberAsDigits
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.ui.R

class ReaderInfoAdapter(private val inflater: LayoutInflater, private val onForgetReader: (CardReaderState) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View types: 0 = detail text, 1 = info presentation, 2 = updating
    sealed class ItemType(val viewType: Int) {
        /**
         * A label and value row; title is a string resource id resolved at bind time, while
         * description is shown as given.
         */
        class DetailText(@StringRes val title: Int, val description: String) : ItemType(0)

        /**
         * A reader summary row; connected decides whether the up-to-date text and icon are shown,
         * and showForgetReaderButton decides whether the forget button appears.
         */
        class InfoPresentation(
            @DrawableRes val readerImage: Int,
            val readerName: String,
            val showForgetReaderButton: Boolean,
            val reader: CardReaderState,
            val connected: Boolean,
        ) : ItemType(1)

        /**
         * A reader row during an update; progress of -1 makes the bar indeterminate, and a null
         * description hides the description text.
         */
        class Updating(
            val progress: Int,
            val progressTitle: String,
            @ColorRes val progressColor: Int,
            @DrawableRes val readerImage: Int,
            @StringRes val description: Int?,
            val readerName: String,
            val showForgetReaderButton: Boolean,
            val reader: CardReaderState,
        ) : ItemType(2)
    }
    /**
     * Assigning this directly does not notify the RecyclerView, so visible rows keep old content
     * until update or another notify call.
     */
    var items: List<ItemType> = emptyList()

    override fun getItemViewType(position: Int) = items[position].viewType

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because each holder class is created from its item's viewType; an item
        // whose viewType does not match its holder would throw ClassCastException here.
        when (holder) {
            is DetailTextViewHolder -> holder.bind(items[position] as ItemType.DetailText)
            is UpdatingViewHolder -> holder.bind(items[position] as ItemType.Updating, onForgetReader)
            is ReaderInfoPresentationViewHolder -> holder.bind(items[position] as ItemType.InfoPresentation, onForgetReader)
        }
    }

    /**
     * The numbers 0, 1 and 2 must match the values passed to the ItemType constructors, and any
     * other value throws AssertionError.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            0 -> DetailTextViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_detail_text, parent, false))
            1 -> ReaderInfoPresentationViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_info_presentation, parent, false))
            2 -> UpdatingViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_updating, parent, false))
            else -> throw AssertionError()
        }

    fun update(items: List<ItemType>) {
        this.items = items
        // Rebinds every visible row without diffing.
        notifyDataSetChanged()
    }

    class DetailTextViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val detailTextItemComponent = view.findViewById<OttoListItemComponent>(R.id.pairing_reader_info_detail_text)

        fun bind(item: ItemType.DetailText) {
            detailTextItemComponent.setLeadingPrimaryText(view.context.getString(item.title))
            detailTextItemComponent.setTrailingPrimaryText(item.description)
            // The trailing text also gets an accessibility description built from the same string.
            detailTextItemComponent.trailingPrimaryTextView.setContentDescriptionForNumberAsDigits(item.description)
        }
    }

    class ReaderInfoPresentationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImage = view.findViewById<ImageView>(R.id.pairing_reader_info_reader_image)
        private val readerName = view.findViewById<TextView>(R.id.pairing_reader_info_card_reader_name)
        private val readerUpToDateText = view.findViewById<TextView>(R.id.pairing_reader_info_up_to_date_description)
        private val readerUpToDateIcon = view.findViewById<ImageView>(R.id.pairing_reader_info_up_to_date_image)
        val button: Button = view.findViewById<Button>(R.id.pairing_reader_info_forget_button)

        fun bind(item: ItemType.InfoPresentation, onForgetReader: (CardReaderState) -> Unit) {
            button.setAccessibleTouchTarget()
            readerImage.setImageResource(item.readerImage)
            readerName.text = item.readerName
            // Text and icon are both visible only when the reader is connected, and both are gone
            // otherwise.
            readerUpToDateText.visibility = if (item.connected) View.VISIBLE else View.GONE
            readerUpToDateIcon.visibility = if (!item.connected) View.GONE else View.VISIBLE

            if (item.showForgetReaderButton) {
                button.visibility = View.VISIBLE
                // The listener is set again on each bind, so a recycled holder reports the reader
                // of the row it now shows.
                button.setOnClickListener { onForgetReader(item.reader) }
            } else {
                button.visibility = View.GONE
            }
        }
    }

    class UpdatingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImage = view.findViewById<ImageView>(R.id.pairing_reader_info_updating_reader_image)
        private val readerName = view.findViewById<TextView>(R.id.pairing_reader_info_card_reader_name)
        private val progressTitle = view.findViewById<TextView>(R.id.pairing_reader_info_updating_progress_title)
        private val progressBar = view.findViewById<ProgressBar>(R.id.pairing_reader_info_updating_progress)
        private val description = view.findViewById<TextView>(R.id.pairing_reader_info_updating_description)
        val button: Button = view.findViewById<Button>(R.id.pairing_reader_info_forget_button)

        fun bind(item: ItemType.Updating, onForgetReader: (CardReaderState) -> Unit) {
            button.setAccessibleTouchTarget()
            readerImage.setImageResource(item.readerImage)
            readerName.text = item.readerName
            progressTitle.text = item.progressTitle
            // Skips the tinting work when the bar already carries this color resource.
            progressBar.setTint(item.progressColor)

            if (item.showForgetReaderButton) {
                button.visibility = View.VISIBLE
                button.setOnClickListener { onForgetReader(item.reader) }
            } else {
                button.visibility = View.GONE
            }

            // A progress of -1 means the progress is unknown
            if (item.progress != -1) {
                progressBar.isIndeterminate = false
                progressBar.progress = item.progress
            } else if (!progressBar.isIndeterminate) {
                progressBar.isIndeterminate = true
            }

            if (item.description != null) {
                // description is a string resource id, so setText resolves it from resources.
                description.setText(item.description)
                description.visibility = View.VISIBLE
            } else {
                description.visibility = View.GONE
            }
        }

        // The applied color resource is kept in a tag so the drawables are only tinted when it changes
        fun ProgressBar.setTint(@ColorRes colorRes: Int) {
            // On the first call the tag is null, so the tint is always applied once; after that it
            // is reapplied only when the resource id differs.
            if (getTag(R.id.progress_bar_tint_color) == colorRes) return

            val color = ContextCompat.getColor(context, colorRes)

            // Both drawables are tinted so the color holds whether the bar is in determinate or
            // indeterminate mode.
            val progressDrawable = DrawableCompat.wrap(progressDrawable)
            val indeterminateDrawable = DrawableCompat.wrap(indeterminateDrawable)

            DrawableCompat.setTint(progressDrawable, color)
            DrawableCompat.setTint(indeterminateDrawable, color)

            // Records the applied resource id for the check at the top of this method.
            setTag(R.id.progress_bar_tint_color, colorRes)
        }
    }
}
