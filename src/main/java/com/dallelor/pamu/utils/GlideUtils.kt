/*
 * Shows bundled mipmap images, choosing between two resource sets by the isT10M flag: a logo
 * loaded into an ImageView through Glide, or a left or right icon set on a TextView. Both helpers
 * print and swallow any exception instead of throwing it.
 */
package com.dallelor.pamu.utils

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallelor.pamu.R

fun showLogoImg(context : Context,imgV : ImageView,isT10M : Boolean){
    val showV = if (isT10M) R.mipmap.t10m_logo else R.mipmap.logo_connect
    try {
        // Disk caching is turned off for this request.
        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
        Glide.with(context).load(showV).apply(options).into(imgV)
    }catch (e : Exception){
        e.printStackTrace()
    }
}

fun showLogoImg(context : Context,txtV : TextView,isT10M : Boolean,isLeft : Boolean){
    // Example: isT10M true and isLeft false picks t10m_right; isT10M false and isLeft true picks
    // headset_left.
    val showV = if (isT10M)
            if (isLeft) R.mipmap.t10m_left else R.mipmap.t10m_right
        else
            if (isLeft) R.mipmap.headset_left else R.mipmap.headset_right
    try {
        // The drawable goes in the top slot, so it sits above the text; the relative form maps
        // start and end to the layout direction.
        txtV.setCompoundDrawablesRelativeWithIntrinsicBounds(null, ContextCompat.getDrawable(context,showV), null, null)
    }catch (e : Exception){
        e.printStackTrace()
    }
}
