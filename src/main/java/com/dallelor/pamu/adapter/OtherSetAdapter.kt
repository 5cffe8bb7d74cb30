/*
 * Lists OtherSettingBean rows, each with a name and a switch whose checked state is copied from
 * the bean's isOpen on every bind. A click on the row or its switch goes through the row's
 * ViewHolder to the one listener set by setOnItemClickListener, with the row's current position,
 * and then every row is rebound. Since rebinding resets each switch from isOpen, a tap only leaves
 * the switch changed if the listener updates the bean.
 */
package com.dallelor.pamu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Switch
import android.widget.TextView

import com.dallelor.pamu.R
import com.dallelor.pamu.bean.OtherSettingBean

import java.util.ArrayList

const val EQ_MODEL = 0
const val GAME_MODEL = 1

class OtherSetAdapter(private val context: Context?, private val aar: ArrayList<OtherSettingBean>) : BaseAdapter() {
    private var selectedPos = -1
    private var onItemClickListener: ((position: Int) -> Unit)? = null

    override fun getCount(): Int {
        return aar.size
    }

    override fun getItem(position: Int): OtherSettingBean {
        return aar[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        val holder: OtherSetAdapter.ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.other_set_bottom_item, null)
            holder = ViewHolder(view, position)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as OtherSetAdapter.ViewHolder
        }
        // A recycled view keeps the holder built for its first position, so the position is
        // refreshed on each bind or clicks would report the wrong row.
        holder.position = position

        holder.name.text = aar[position].name
        holder.switchView.isChecked = aar[position].isOpen

        return view
    }

    fun setSelected(position: Int) {
        selectedPos = position
        notifyDataSetChanged()
    }

    inner class ViewHolder(v: View, var position: Int) : View.OnClickListener {
        var name: TextView
        var switchView: Switch

        init {
            name = v.findViewById(R.id.name)
            switchView = v.findViewById(R.id.selected)

            v.setOnClickListener(this)
            switchView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // The listener runs before the rebind, so any change it makes to aar shows up in the
            // redraw.
            onItemClickListener?.invoke(position)
            notifyDataSetChanged()
        }
    }

    fun getOnItemClickListener(): ((position: Int) -> Unit)? {
        return onItemClickListener
    }

    fun setOnItemClickListener(listener: ((position: Int)-> Unit)?) {
        onItemClickListener = listener
    }
}
