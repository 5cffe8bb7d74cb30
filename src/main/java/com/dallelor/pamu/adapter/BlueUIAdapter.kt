/*
 * Fills a ListView with BlueUIBean rows, each showing a name and a selected or unselected image.
 * The type value picks which of four flags on the bean drives the image, so one list of beans can
 * back several lists. Row views are reused through a holder stored in the view tag.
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
import com.dallelor.pamu.bean.BlueUIBean

class BlueUIAdapter(
    private val context: Context,
    private val items: List<BlueUIBean?>,
    private val type: Int
) : BaseAdapter() {
    override fun getItem(position: Int): BlueUIBean? {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var view: View? = null
        val holder: ViewHolder
        if (null == convertView) {
            holder = ViewHolder()
            view = LayoutInflater.from(context).inflate(R.layout.blue_ui_seting_item, null)
            holder.checkBox  = view.findViewById(R.id.checkbox)
            holder.name = view.findViewById(R.id.item_name)
            view.setTag(holder)
        } else {
            view = convertView
            holder = view.getTag() as ViewHolder
        }

        // A null bean at this position throws at the !!, and the exception is caught and printed.
        // The row is then returned still showing whatever a recycled view held before.
        try {
            val uiBean = items[position]
            // name stays null when the layout lacks item_name, and the text is then skipped.
            if (holder.name != null)
                holder.name!!.setText(uiBean!!.name)
            var checked = false
            when (type) {
                1 -> checked = uiBean!!.isLeftIsChecked1
                2 -> checked = uiBean!!.isLeftIsChecked2
                3 -> checked = uiBean!!.isRightIsChecked1
                4 -> checked = uiBean!!.isRightIsChecked2
            }
            if (checked) {
                if (holder.checkBox != null) holder.checkBox!!.setBackgroundResource(R.mipmap.selected47)
            } else {
                if (holder.checkBox != null) holder.checkBox!!.setBackgroundResource(R.mipmap.unselect47)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }



        return view
    }

    inner class ViewHolder {
        var name: TextView? = null
        var checkBox: ImageView? = null
    }
}
