/*
 * Binds an array of names to list rows, each showing the name plus a marker image visible only on
 * the row last passed to setSelected. Rows are inflated once and reused through a ViewHolder kept
 * in the view's tag.
 */
package com.dallelor.pamu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.dallelor.pamu.R

class EQListAdapter(private val context: Context, private val list: Array<String>) : BaseAdapter() {
    /**
     * Null until setSelected is first called, so at first no row shows the marker.
     */
    private var selectedPosition: Int? = null

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return if (list.isNotEmpty()) list[position] else ""
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        var view = convertView
        if (view == null) {
            holder = ViewHolder()
            view = LayoutInflater.from(context).inflate(R.layout.eq_list_item, null)
            holder.eqName = view.findViewById(R.id.eq_name)
            holder.selected = view.findViewById(R.id.eq_select)
            // Storing the looked-up children in the tag lets a recycled view skip findViewById on
            // later binds.
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        holder.eqName?.text = (list[position])

        // With selectedPosition 2, row 2 gets VISIBLE and every other row gets GONE.
        holder.selected?.visibility = if (selectedPosition != null && (position == selectedPosition)) View.VISIBLE else View.GONE

        return view!!
    }

    inner class ViewHolder {
        var eqName: TextView? = null
        var selected: ImageView? = null
    }

    fun setSelected(position: Int) {
            selectedPosition = position
        notifyDataSetChanged()
    }
}
