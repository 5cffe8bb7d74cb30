/*
 * Shows an array of strings as a plain list with one name per row, reusing inflated rows through a
 * ViewHolder kept in the view's tag.
 */
package com.dallelor.pamu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.dallelor.pamu.R

class UserManualAdapter(private val context: Context?,private val aar: Array<String>): BaseAdapter() {
    private var selected = -1

    override fun getCount(): Int {
        return aar.size
    }

    override fun getItem(position: Int): String {
        return aar[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        val holder: UserManualAdapter.ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.user_manual_item, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as UserManualAdapter.ViewHolder
        }

        // Binding only sets the text, so one holder serves whatever position its recycled row
        // moves to.
        holder.name.text = aar[position]

        return view
    }

    fun setSelected(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    /**
     * Nested, not inner, so it holds no adapter reference; it looks up the name view once when the
     * row is inflated.
     */
    class ViewHolder(v: View) {
        val name: TextView

        init {
            name = v.findViewById(R.id.name)
        }
    }
}
