/*
 * Shows toasts through one shared Toast reference and makes a window's status bar transparent. The
 * status bar setup follows API level, and the caller chooses dark or light status bar icons.
 */
package com.dallelor.pamu.utils

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

private var toast : Toast? = null

fun showToastShort(context: Context?,content: String?){
    // Cancelling the previous toast lets a new message replace the old one instead of waiting
    // behind it.
    toast?.cancel()
    toast = Toast.makeText(context,content, Toast.LENGTH_SHORT)
    toast?.show()
}

fun showToastLong(context: Context?,content: String?){
    toast?.cancel()
    toast = Toast.makeText(context,content, Toast.LENGTH_LONG)
    toast?.show()
}

fun setStatusbarTrance(window: Window, fontColorBlack : Boolean){
    try {
        // On API 21 and above, the translucent flag is cleared and the layout extends behind the
        // status bar. The window then draws the bar background itself, colored transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // The light status bar flag, which gives dark icons, exists only from API 23.
                // Below 23 the icon color cannot be chosen, so only the layout flags are set.
                if (fontColorBlack) //修改安卓6.0以上状态栏字体颜色
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                else{
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }else{
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // On API 19 and 20, only the translucent status flag is available.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }catch (e : Exception){
        e.printStackTrace()
    }
}
