/*
 * Backs a ListView in which each row shows a name from aar, a description from dis at the same
 * index, and a check box ticked only for the selected row. Tapping either the row or its check box
 * selects that row, calls onItemClickListener with its position and redraws the list. setSelected
 * changes the selection without calling the listener.
 */
package com.dallelor.pamu.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView

import com.dallelor.pamu.R

/**
 * dis needs at least as many entries as aar, because getCount uses aar's size while getView reads
 * dis at the same index.
 */
class AncModelAdapter(
    private val context: Context?,
    private val aar: Array<String>,
    private val dis: Array<String>
) :
    BaseAdapter() {
    /**
     * -1 matches no position, so no box is ticked until a tap or a setSelected call.
     */
    private var selected = -1
    var onItemClickListener: ((position: Int) -> Unit)? = null

    override fun getItem(position: Int): String {
        return aar[position]
    }

    override fun getCount(): Int {
        return aar.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = null
        var viewHolder:ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.anc_mode_item,
                null
            )
            viewHolder= ViewHolder(view!!,position)
            view.setTag(viewHolder)
        } else {
            view = convertView
             viewHolder = convertView.getTag() as ViewHolder
        }
        // A recycled view keeps its old holder, so the stored position must be refreshed here.
        // Otherwise a tap would report the row that view showed before.
        viewHolder.position = position
        viewHolder.name.setText(aar[position])
        viewHolder.checkBox.setChecked(position == selected)
        viewHolder.disc.setText(dis[position])
        return view
    }

    fun setSelected(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    inner class ViewHolder(v: View, var position: Int) : View.OnClickListener {
        var name: TextView
        var checkBox: CheckBox
        var disc: TextView

        init {
            name = v.findViewById<View>(R.id.name) as TextView
            checkBox =
                v.findViewById<View>(R.id.selected) as CheckBox
            disc = v.findViewById<View>(R.id.dis) as TextView
            v.setOnClickListener(this)
            // Clicking the check box also toggles it by itself, but the redraw that follows sets
            // it back to position == selected.
            checkBox.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            selected = position
            onItemClickListener?.invoke(position)
            notifyDataSetChanged()
        }
    }


}
