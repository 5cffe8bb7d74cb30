/*
 * Shows a fixed list of phone numbers and opens the system dialer with whichever number is tapped.
 * The activity gives its numList to the nested ContactAdapter, which draws each entry into a
 * reused row. The click listener reads the same list by position, so the adapter and the listener
 * stay index-aligned only while they share this one list.
 */
package com.dallelor.pamu.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.dallelor.pamu.R
import kotlinx.android.synthetic.main.activity_contact.*

class ContactActivity : NoBluetoothBaseActivity() {
    // The adapter and the click handler share this list, and a row's position indexes straight
    // into it.
    private val numList = arrayListOf("400 555 0100")

    override fun addView() = R.layout.activity_contact

    override fun initView() {
        initListView()
    }

    override fun initBar() {
        title_left.text = getString(R.string.contactService)
        backLeft.setOnClickListener { onBackPressed() }
    }

    private fun initListView() {
        contactListView.adapter = ContactAdapter(this, numList)
        contactListView.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numList[position]))
            startActivity(intent)
        }
    }

    class ContactAdapter : BaseAdapter {
        private val context: Context
        private val list: ArrayList<String>

        constructor(context: Context, list: ArrayList<String>) {
            this.context = context
            this.list = list
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): String {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val holder: ViewHolder

            // A null convertView means there is no row to reuse, so one is inflated and its
            // TextView is cached in a holder stored as the view's tag, which lets reused rows skip
            // findViewById.
            if (convertView == null) {

                convertView = LayoutInflater.from(context).inflate(R.layout.contact_item, null)

                holder = ViewHolder()
                holder.contactTxt = convertView!!.findViewById(R.id.phoneNum)


                convertView.tag = holder

            } else {
                holder = convertView.tag as ViewHolder
            }

            // This runs for new and reused rows alike, so a recycled row always shows the number
            // for its current position.
            holder.contactTxt?.text = list[position]

            return convertView
        }

        class ViewHolder {
            var contactTxt: TextView? = null

        }
    }
}
