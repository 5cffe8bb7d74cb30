/*
 * Lists BluetoothBean devices in a ListView, each row showing the device name and a ring image
 * that depends on isConnect. A holder stored in the view tag caches the row's views and also
 * listens for taps. A tap passes the row's name TextView and position to onItemClickListener.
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
import com.dallelor.pamu.bean.BluetoothBean

class DeviceRecordAdapter(private val context: Context, private val list: List<BluetoothBean>) :
    BaseAdapter() {

    /**
     * The TextView passed in is the tapped row's name view, which lets the caller read or change
     * the displayed name.
     */
    var onItemClickListener: ((textView: TextView, position: Int) -> Unit)? = null

    override fun getItem(position: Int): BluetoothBean {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = null
        val viewHolder: ViewHolder?
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.device_list_item, null)
            viewHolder = ViewHolder(view, position)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder?
        }
        // The holder was built with the position of the row it was first inflated for. Updating it
        // here makes a tap on a recycled view report the row it shows now.
        viewHolder!!.position = position
        val bean: BluetoothBean = list[position]
        if (null != viewHolder!!.name)
            viewHolder.name!!.text = bean.name
        // Connected devices get the circle image and others the grey ring drawable. Both branches
        // set it, so a reused row never keeps the previous device's state.
        if (bean.isConnect) {
            if (viewHolder.ring != null) viewHolder.ring!!.setBackgroundResource(R.mipmap.circle)
        } else {
            if (viewHolder.ring != null) viewHolder.ring!!.setBackgroundResource(R.drawable.ring_grey)
        }

        return view!!

    }

    override fun getCount(): Int {
        return list.size
    }

    inner class ViewHolder(v: View, var position: Int) : View.OnClickListener {
        var name: TextView
        var ring: ImageView? = null

        init {
            name = v.findViewById(R.id.name)
            ring = v.findViewById(R.id.ring)
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            onItemClickListener?.invoke(name,position)
        }
    }

}
