/*
 * Shows the user-manual screen: a list built from the user_manual string array, where tapping one
 * of the first three rows opens DocumentActivity with a title and the code 3, 4 or 5. The back
 * arrow in the bar acts like the system Back key, and row clicks pass through isSingleClick before
 * anything starts.
 */
package com.dallelor.pamu.ui

import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.UserManualAdapter
import com.dallelor.pamu.utils.isSingleClick
import com.dallelor.pamu.utils.lastBtnId

class UserManualActivity : NoBluetoothBaseActivity(), View.OnClickListener {
    override fun addView() :Int{
        return R.layout.activity_user_manual
    }

    override fun onClick(v: View?) {
        // Compares by identity with the backLeft view, the only view that initBar gives this
        // listener.
        if(v==findViewById<ImageView>(R.id.backLeft)){
            this@UserManualActivity.onBackPressed()
        }
    }

    override fun initView() {
        // Sets the shared lastBtnId from utils to -99 before list clicks are checked with
        // isSingleClick.
        lastBtnId = -99
        initListView()
    }

    private fun initListView(){
        try{
            val data: Array<String> = resources.getStringArray(R.array.user_manual)
            val adapter: UserManualAdapter =
                UserManualAdapter(this, data)
            findViewById<ListView>(R.id.listview).adapter = adapter
            findViewById<ListView>(R.id.listview).onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    if(isSingleClick(view.id)){
                        // Positions beyond 2 are ignored, so extra entries in the string array
                        // open nothing.
                        when (position) {
                            0 -> startIntent(DocumentActivity::class.java, getString(R.string.start_guide), 3)
                            1 -> startIntent(DocumentActivity::class.java, getString(R.string.manual), 4)
                            2 -> startIntent(DocumentActivity::class.java, getString(R.string.faq_act_title), 5)
                        }
                    }
                }

            }
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    override fun initBar() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).text = getString(R.string.support)
    }
}
