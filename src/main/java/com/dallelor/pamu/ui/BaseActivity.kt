/*
 * Provides a base screen that wraps each subclass layout in a shared frame and makes the status
 * bar see-through. onCreate builds the screen in a fixed order: the shared layout, then the
 * subclass layout id from addView inflated into it, then status bar setup, and only then the
 * initBar and initView hooks, so those hooks can already find their views. The startIntent helpers
 * open other screens, and getResources forces default configuration values on every lookup.
 */
package com.dallelor.pamu.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import com.dallelor.pamu.R

abstract class BaseActivity : BluetoothActivity() {

    /**
     * Set to this activity in onCreate and stays null until then, so subclasses must not read it
     * before onCreate runs.
     */
    protected var context: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception here is only printed, so a failing hook leaves the screen partly built
        // instead of crashing.
        try {
            setContentView(R.layout.activity_base)
            val view = findViewById<FrameLayout>(R.id.base_view)
            // The inflated view has no parent here and is attached to base_view on the next line.
            val customView = layoutInflater.inflate(addView(), null)
            view.addView(customView)
            setStatusbarTrance()
            context = this
            // The subclass hooks run last because they look up views that exist only after both
            // layouts are in place.
            initBar()
            initView()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }


    protected abstract fun initBar()

    protected abstract fun initView()

    /**
     * Must return a layout resource id; onCreate inflates it into the shared frame.
     */
    protected abstract fun addView(): Int


    protected fun startIntent(cls: Class<*>) {
        try {
            val intent = Intent()
            intent.setClass(this, cls)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Passes the title as "titleName" and the type as "type", and always uses request code 99, so
     * the result comes back to onActivityResult with 99.
     */
    protected fun startIntent(cls: Class<*>, title: String, type: Int) {
        try {
            val intent = Intent()
            intent.setClass(this, cls)
            intent.putExtra("titleName", title)
            intent.putExtra("type", type)
            startActivityForResult(intent, 99)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 返回以默认配置更新后的资源
     */
    override fun getResources(): Resources {
        // Each call resets the configuration to defaults, so for example a user font scale of 1.3
        // is replaced by 1.0 for every resource this activity loads.
        val res = super.getResources()
        val config = Configuration()
        config.setToDefaults()
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }

    protected fun startIntentForResult(cls: Class<*>, requestCode: Int) {
        try {
            val intent = Intent()
            intent.setClass(this, cls)
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 沉浸式透明状态栏
     */
    private fun setStatusbarTrance() {
        try {
            // On Lollipop and later, content is laid out behind a fully transparent status bar. On
            // KitKat only the translucent flag is set, and older versions are left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                } else {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
                //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
