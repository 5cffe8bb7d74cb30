/*
 * Feeds a RecyclerView with one row per string from the anc_btn array and highlights one row as
 * selected. A tap does not change the highlight itself: the holder passes the tapped position to
 * onItemClick. The highlight moves only when the caller passes that position back through
 * setSelected, which rebinds every row.
 */
package com.dallelor.pamu.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dallelor.pamu.R

class ANCButtonAdapter(val context: Context) :
    RecyclerView.Adapter<ANCButtonAdapter.ANCViewHolder>() {
    private val arr = context.resources.getStringArray(R.array.anc_btn)

    /**
     * Starts at index 2, so the third row is highlighted before any setSelected call. If the array
     * has fewer than three entries, no row is highlighted.
     */
    private var selected = 2

    var onItemClick: ((position: Int) -> Unit)? = null


    inner class ANCViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ancText: TextView = itemView.findViewById(R.id.ancModeTxt)
        init {
            itemView.setOnClickListener {
                // adapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
                // or not yet laid out, and that value is passed on unchanged.
                onItemClick?.invoke(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ANCViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.anc_recycler_item, parent, false)
        return ANCViewHolder(view)
    }

    override fun onBindViewHolder(holder: ANCViewHolder, position: Int) {
        holder.ancText.text = arr[position]
        // Both branches set size, color and background, so a recycled holder never keeps the look
        // of the row it showed before.
        if (selected == position) {
            holder.ancText.setTextSize(TypedValue.COMPLEX_UNIT_SP,15f)
            holder.ancText.setTextColor(context.resources.getColor(R.color.textColorWhite80))
            holder.itemView.setBackgroundResource(R.mipmap.button_selected)
        } else {
            holder.ancText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f)
            holder.ancText.setTextColor(context.resources.getColor(R.color.textColorWhite40))
            holder.itemView.setBackgroundResource(android.R.color.transparent)
        }

    }

    override fun getItemCount(): Int = arr.size

    fun setSelected(position: Int) {
        // Passing the position that is already selected skips the full redraw.
        if (position != selected) {
            selected = position
            notifyDataSetChanged()
        }

    }
}
