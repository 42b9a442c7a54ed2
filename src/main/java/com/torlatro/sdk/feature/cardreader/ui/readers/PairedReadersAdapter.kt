/*
 * Shows a list of paired card readers as a RecyclerView, with one fixed header row above the
 * reader rows. Callers pass a full list of ReaderInfo to update, which replaces the stored list
 * and redraws every row. Row 0 always uses the header layout, and each later row binds the
 * ReaderInfo one index earlier. Binding fills the reader's image, name, connection state, battery,
 * connection type and update icon. Optional icons are hidden when their value is null. Tapping a
 * reader row passes that reader's tag to the onReaderInfoClick callback.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.accessibility.setContentDescriptionForNumberAsDigits
import com.torlatro.sdk.feature.cardreader.ui.R

internal class PairedReadersAdapter(
    val inflater: LayoutInflater,
    val onReaderInfoClick: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_READER = 1
    }

    /**
     * Replaced as a whole by update and never changed in place; while it is empty the list shows
     * only the header.
     */
    private var readersInfo = emptyList<ReaderInfo>()

    override fun getItemCount(): Int {
        // The extra 1 is the header row, so 3 readers give 4 rows.
        return 1 + readersInfo.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_READER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the two view types from getItemViewType reach here; any other value throws.
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                HeaderViewHolder(
                    inflater.inflate(
                        R.layout.pairing_fragment_paired_readers_item_header,
                        parent,
                        false
                    )
                )
            }
            VIEW_TYPE_READER -> {
                ReaderViewHolder(
                    inflater.inflate(
                        R.layout.pairing_fragment_paired_readers_item,
                        parent,
                        false
                    )
                )
            }
            else -> throw AssertionError()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // Nothing to do
            }
            is ReaderViewHolder -> {
                // The header takes position 0, so each position is shifted back by one: position 3
                // binds readersInfo[2].
                holder.bind(readersInfo[position - 1], onReaderInfoClick)
            }
        }
    }

    fun update(readers: List<ReaderInfo>) {
        readersInfo = readers
        // Without any diffing, every row is rebound whenever the list is replaced.
        notifyDataSetChanged()
    }

    private class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private class ReaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val readerImage: ImageView =
            view.findViewById(R.id.pairing_paired_item_reader_image)
        val readerName: TextView =
            view.findViewById(R.id.pairing_paired_item_reader_name)
        val connectionState: TextView =
            view.findViewById(R.id.pairing_paired_item_connection_state)
        val batteryLevel: ImageView =
            view.findViewById(R.id.pairing_paired_item_battery_level)
        val connectionType: ImageView =
            view.findViewById(R.id.pairing_paired_item_connection_type)
        val updateStateImage: ImageView =
            view.findViewById(R.id.pairing_paired_item_update_state_image)

        fun bind(info: ReaderInfo, onReaderInfoClick: (String) -> Unit) {
            // Holders are recycled, so the listener is set again on each bind to report the tag of
            // the reader now shown.
            itemView.setOnClickListener {
                onReaderInfoClick(info.tag)
            }

            readerImage.setImageResource(info.readerImage)
            readerImage.contentDescription =
                readerImage.context.getString(info.readerModelName)
            // Only a leading "zalsaVel " is removed; other names are shown unchanged.
            val name = info.readerName.removePrefix("zalsaVel ")
            readerName.text = name
            readerName.setContentDescriptionForNumberAsDigits(name)
            connectionState.setText(info.connectionStateDescription)
            connectionState.setTextColor(info.connectionStateTextColor)
            batteryLevel.contentDescription = info.batteryStateContentDescription
            // A null battery image hides the view instead of keeping the icon from a reader this
            // holder showed before.
            info.batteryLevelImage?.run {
                batteryLevel.setImageResource(this)
                batteryLevel.visibility = View.VISIBLE
            } ?: run {
                batteryLevel.visibility = View.GONE
            }
            // Uses the same rule as the battery icon: a null resource hides the view.
            info.connectionTypeImage?.run {
                connectionType.setImageResource(this)
                connectionType.visibility = View.VISIBLE
            } ?: run {
                connectionType.visibility = View.GONE
            }
            // also returns the drawable itself, so the run branch only runs when updateStateImage
            // is null.
            info.updateStateImage?.also {
                updateStateImage.setImageDrawable(it)
                updateStateImage.visibility = View.VISIBLE
                // Starts the animation only if it is not already running, so rebinding the same
                // drawable does not restart it.
                it.takeUnless(AnimatedVectorDrawableCompat::isRunning)?.start()
            } ?: run {
                updateStateImage.visibility = View.GONE
            }
        }

    }

    /**
     * Holds the values for one reader row; fields marked with resource annotations hold resource
     * ids or colours, not text. A null icon field hides its view, and tag is only handed back
     * through the click callback.
     */
    data class ReaderInfo(
        val tag: String,
        val readerName: String,
        @DrawableRes val readerImage: Int,
        @StringRes val readerModelName: Int,
        @ColorInt val connectionStateTextColor: Int,
        @StringRes val connectionStateDescription: Int,
        @DrawableRes val connectionTypeImage: Int?,
        @DrawableRes val batteryLevelImage: Int?,
        val updateStateImage: AnimatedVectorDrawableCompat?,
        val batteryStateContentDescription: String?
    )
}
