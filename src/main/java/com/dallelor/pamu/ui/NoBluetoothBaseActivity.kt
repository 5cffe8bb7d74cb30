/*
 * Base screen that wraps each subclass layout in a shared frame. In onCreate it inflates
 * activity_base, adds the layout from addView to base_view, and makes the status bar transparent.
 * It then calls initBar and then initView, in that order. Any exception in this setup, or in the
 * start helpers, is printed and swallowed, so a failing subclass is left with a partly built
 * screen.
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

import androidx.appcompat.app.AppCompatActivity

import com.dallelor.pamu.R

abstract class NoBluetoothBaseActivity : AppCompatActivity() {
    protected var context: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_base)
            val activity_root_view = findViewById<FrameLayout>(R.id.base_view)
            // Inflating with a null parent drops the root's layout_ attributes, so addView gives
            // it the FrameLayout defaults, which fill the frame.
            val view = layoutInflater.inflate(addView(), null)
            activity_root_view.addView(view)
            setStatusbarTrance()
            // Set before initBar and initView so both can use it; it stays null until then.
            context = this
            initBar()
            initView()

        } catch (e: Exception) {
            // Errors from subclass setup end here; the activity stays open.
            e.printStackTrace()
        }

    }

    protected abstract fun addView(): Int

    protected abstract fun initBar()

    protected abstract fun initView()

    override fun onDestroy() {
        super.onDestroy()
    }

    protected fun startIntent(clazz: Class<*>) {
        try {
            val intent = Intent()
            intent.setClass(this, clazz)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected fun startIntent(clazz: Class<*>, title: String, type: Int) {
        try {
            val intent = Intent()
            intent.setClass(this, clazz)
            intent.putExtra("titleName", title)
            intent.putExtra("type", type)
            // Results for this launch come back to onActivityResult with request code 99.
            startActivityForResult(intent, 99)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Every lookup pushes a fresh default Configuration, for example fontScale 1, into the shared
     * Resources before returning them. This keeps system settings such as font size from changing
     * what this activity loads.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = Configuration()
        configuration.setToDefaults()
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    protected fun startIntentForResult(clazz: Class<*>, code: Int) {
        try {
            val intent = Intent()
            intent.setClass(this, clazz)
            startActivityForResult(intent, code)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun setStatusbarTrance() {
        try {
            // From API 21 the content is laid out behind a transparent status bar. On API 19 and
            // 20 the bar is only made translucent, and below that nothing is changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                } else {
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                }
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
