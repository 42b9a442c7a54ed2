/*
 * Looks up one ImageView and two TextViews by id once, when the holder is created, and keeps them
 * as fields for subclasses to bind.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.internallibgenerator.R

abstract class ListTextWithIconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val text1: TextView
    val text2: TextView
    val icon: ImageView

    init {
        icon = itemView.findViewById(R.id.icon)
        text1 = itemView.findViewById(R.id.text1)
        text2 = itemView.findViewById(R.id.text2)
    }
}
