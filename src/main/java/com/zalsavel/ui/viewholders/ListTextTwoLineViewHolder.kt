/*
 * Looks up three TextViews by id once, when the holder is built, so subclass binding code can
 * reuse them without searching the row view again.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.internallibgenerator.R

abstract class ListTextTwoLineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val text1: TextView
    val text1Sub: TextView
    val text2: TextView

    init {
        text1 = itemView.findViewById(R.id.text1)
        text1Sub = itemView.findViewById(R.id.text1_sub)
        text2 = itemView.findViewById(R.id.text2)
    }
}
