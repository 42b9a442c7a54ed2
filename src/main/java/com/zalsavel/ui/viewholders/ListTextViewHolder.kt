/*
 * Resolves two TextViews by id once, at construction, and keeps them as fields for subclasses to
 * fill when binding.
 */
package com.zalsavel.ui.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torlatro.internallibgenerator.R

abstract class ListTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val text1: TextView
    val text2: TextView

    init {
        text1 = itemView.findViewById(R.id.text1)
        text2 = itemView.findViewById(R.id.text2)
    }
}
