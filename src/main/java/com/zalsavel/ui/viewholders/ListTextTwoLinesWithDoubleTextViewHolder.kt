/*
 * Resolves four TextViews by id once, when the holder is constructed: a main and sub text for each
 * of two lines. Subclasses bind data to these fields without looking them up again.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.internallibgenerator.R

abstract class ListTextTwoLinesWithDoubleTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val text1: TextView
    val text1Sub: TextView
    val text2: TextView
    val text2Sub: TextView

    init {
        text1 = itemView.findViewById(R.id.text1)
        text1Sub = itemView.findViewById(R.id.text1_sub)
        text2 = itemView.findViewById(R.id.text2)
        text2Sub = itemView.findViewById(R.id.text2_sub)
    }
}
