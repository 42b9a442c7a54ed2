/*
 * Finds an ImageView and three TextViews by id once, when the holder is created. Subclasses can
 * then bind row data to these fields without repeated view lookups, so the row layout must define
 * every id used here.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.internallibgenerator.R

abstract class ListTextTwoLineWithIconViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    val icon: ImageView
    val text1: TextView
    val text1Sub: TextView
    val text2: TextView

    init {
        icon = itemView.findViewById(R.id.icon)
        text1 = itemView.findViewById(R.id.text1)
        text1Sub = itemView.findViewById(R.id.text1_sub)
        text2 = itemView.findViewById(R.id.text2)
    }
}
