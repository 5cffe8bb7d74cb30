/*
 * Supplies a ListView with one text row per string in items and reuses inflated rows through a
 * holder kept in the view tag. It has no selection or click handling of its own.
 */
package com.dallelor.pamu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.dallelor.pamu.R

class BlueSettingAdapter(private val context: Context, private val items: Array<String>) :
    BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): String {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView: View? = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView =
                LayoutInflater.from(context).inflate(R.layout.blue_setting_item, null)
            // The title view is looked up once per inflated row. Later binds take the holder from
            // the tag instead of searching the layout again.
            holder = ViewHolder(convertView)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // titleTxt is null when the inflated layout has no blue_set_name view, and the row is then
        // returned without text.
        if (null != holder.titleTxt) {
            holder.titleTxt!!.text = items[position]
        }
        return convertView
    }

    inner class ViewHolder(v: View) {
        val titleTxt: TextView?

        init {
            titleTxt = v.findViewById(R.id.blue_set_name)
        }
    }
}
