/*
 * Shows one of several documents in a WebView and picks its address from the intent's integer
 * "type" extra and the device language. initBar wires the back button, sets the title from the
 * "titleName" extra and stores the chosen address in url. initView configures the WebView, loads
 * url and toggles a progress bar while pages load, so initBar must run before initView. Any
 * exception in either step is caught and ignored, which leaves the screen partly set up.
 */
package com.dallelor.pamu.ui

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.dallelor.pamu.R
import com.dallelor.pamu.utils.GlobalUtil
import com.dallelor.pamu.utils.isHant
import com.dallelor.pamu.utils.language

class DocumentActivity : NoBluetoothBaseActivity() {

    /**
     * Null until initBar picks an address; an unknown type sets it to an empty string.
     */
    var url: String? = null;
    override fun addView(): Int {
        return R.layout.activity_document
    }

    override fun initBar() {
        try {
            findViewById<ImageView>(R.id.backLeft).setOnClickListener {
                onBackPressed()
            }

            val name = intent?.getStringExtra("titleName");
            findViewById<TextView>(R.id.title_left).text = name

            val language = language(this)
            // A missing extra defaults to 0, the privacy case. Each case checks the language
            // suffix: a language ending in zh gets the traditional-script constant when isHant is
            // true and the simplified one otherwise, and any other language falls back to the
            // English constant.
            url = when (intent?.getIntExtra("type",0)) {
                0 -> {
                    if (language.endsWith("zh")) {
                        if (isHant(this)) {
                            GlobalUtil.PRIVACY_ZH_HANT
                        } else {
                            GlobalUtil.PRIVACY_ZH
                        }
                    } else {
                        GlobalUtil.PRIVACY_EN
                    }
                }
                1 -> {
                    if (language.endsWith("zh")) {
                        if (isHant(this)) {
                            GlobalUtil.DISCLAIMER_ZH_HANT
                        } else {
                            GlobalUtil.DISCLAIMER_ZH
                        }
                    } else {
                        GlobalUtil.DISCLAIMER_EN
                    }
                }
                2 -> {
                    if (language.endsWith("zh")) {
                        if (isHant(this)) {
                            GlobalUtil.LICENCE_ZH_HANT
                        } else {
                            GlobalUtil.LICENCE_ZH
                        }
                    } else {
                        GlobalUtil.LICENCE_EN
                    }
                }
                // Only this type has versions for more languages; for example, a language ending
                // in fr gives QSG_FR, while type 1 with the same language gives DISCLAIMER_EN.
                3 -> {
                    if (language.endsWith("zh")) {
                        if (isHant(this)) {
                            GlobalUtil.QSG_ZH_HANT
                        } else {
                            GlobalUtil.QSG_ZH
                        }
                    } else if (language.endsWith("fr")) {
                        GlobalUtil.QSG_FR
                    } else if (language.endsWith("ja")) {
                        GlobalUtil.QSG_JA
                    } else if (language.endsWith("ko")) {
                        GlobalUtil.QSG_KO
                    } else if (language.endsWith("ru")) {
                        GlobalUtil.QSG_RU
                    } else if (language.endsWith("es")) {
                        GlobalUtil.QSG_ES
                    } else if (language.endsWith("de")) {
                        GlobalUtil.QSG_DE
                    } else {
                        GlobalUtil.QSG_EN
                    }
                }
                4 -> {
                    if (language.endsWith("zh")) {
                        if (isHant(this)) {
                            GlobalUtil.MANUAL_ZH_HANT
                        } else {
                            GlobalUtil.MANUAL_ZH
                        }
                    } else {
                        GlobalUtil.MANUAL_EN
                    }
                }
                5 -> {
                    if (language.endsWith("zh")) {
                        if (isHant(this)) {
                            GlobalUtil.FAQ_ZH_HANT
                        } else {
                            GlobalUtil.FAQ_ZH
                        }
                    } else {
                        GlobalUtil.FAQ_EN
                    }
                }
                else -> ""
            }
        }catch (e:Exception){}
    }

    override fun initView() {
       try {
           val settings = findViewById<WebView>(R.id.docWebView).settings
           // LOAD_NO_CACHE loads the document from the network each time instead of from the
           // cache.
           settings.cacheMode = WebSettings.LOAD_NO_CACHE
           // A wide viewport with overview mode zooms a page wider than the screen out so that it
           // fits.
           settings.useWideViewPort = true
           settings.loadWithOverviewMode = true
           // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
           settings.setSupportZoom(true)
           settings.builtInZoomControls = true
           settings.displayZoomControls = false
           findViewById<WebView>(R.id.docWebView).loadUrl(url)
           // The progress bar is shown when each page starts and hidden when it finishes, and this
           // includes pages reached by following links.
           findViewById<WebView>(R.id.docWebView).webViewClient = object : WebViewClient() {
               override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                   findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
               }

               override fun onPageFinished(view: WebView?, url: String?) {
                  findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
               }
           }
       }catch (e:Exception){}
    }
}
