/*
 * Shows the FAQ layout inside the base frame, with a title bar whose back arrow returns to the
 * previous screen.
 */
package com.dallelor.pamu.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dallelor.pamu.R

class FAQActivity : BaseActivity(), View.OnClickListener {

    override fun addView(): Int {
        return R.layout.activity_f_a_q
    }

    override fun initBar() {
        initTitle()
    }

    override fun initView() {

    }

    private fun initTitle() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).text = getString(R.string.faq_act_title)
    }

    /**
     * The view is not checked, since backLeft is the only view given this listener.
     */
    override fun onClick(v: View?) {
        onBackPressed()
    }

}
