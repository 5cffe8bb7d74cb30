/*
 * Lists BluetoothBean devices in a RecyclerView, showing each name with a ring whose image
 * reflects isConnect. Each holder registers itself as the row's click and long-click listener. A
 * tap passes the name TextView and position to onItemClickListener, throttled through the shared
 * lastClickTime. A long press passes the position to onItemLongClickListener.
 */
package com.dallelor.pamu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnLongClickListener
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dallelor.pamu.R
import com.dallelor.pamu.bean.BluetoothBean

class DeviceRecordAdapterR(val context: Context, private val list: List<BluetoothBean>):
    RecyclerView.Adapter<DeviceRecordAdapterR.MyViewHolder>() {


    /**
     * Shared by all holders, so after an accepted tap a quick tap on any other row is dropped too.
     * Its start value of 0 lets the first tap through.
     */
    var lastClickTime : Long = 0
    var onItemClickListener: ((textView: TextView, position: Int) -> Unit)? = null
    var onItemLongClickListener: ((position: Int) -> Unit)? = null

    inner class MyViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView),
        OnClickListener , OnLongClickListener {
        var name: TextView
        var ring: ImageView? = null

        init {
            name = itemView.findViewById(R.id.name)
            ring = itemView.findViewById(R.id.ring)
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            // Example: a tap at 10000 ms is accepted and stored. A tap at 11200 gives 1200, which
            // is not above 1500, so it is dropped and the stored time stays 10000. A tap at 11600
            // gives 1600 and is passed on.
            val currTime = System.currentTimeMillis()

            // ignore repeated taps within 1.5 seconds
            if (currTime - lastClickTime > 1500) {
                onItemClickListener?.invoke(name,adapterPosition)
                lastClickTime = currTime
            }
        }

        override fun onLongClick(v: View?): Boolean {
            onItemLongClickListener?.invoke(adapterPosition)
            // Returning true consumes the long press, so no ordinary click is delivered for the
            // same gesture.
            return true
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val bean: BluetoothBean = list[position]
        holder.name.text = bean.name
        // Both branches set the background, because a recycled holder would otherwise keep the
        // ring of the device it showed before.
        if (bean.isConnect)
            holder.ring?.setBackgroundResource(R.mipmap.circle)
        else
            holder.ring?.setBackgroundResource(R.drawable.ring_grey)

    }
}
