/*
 * Shows a splash layout while checking the server for a newer app version, then either continues
 * to MainActivity or offers an update. onCreate starts AppCheckVersionTask; its callback compares
 * the fixed current version "1.0.8" with the server's Android version and either shows the update
 * dialog or calls initEvent, which opens MainActivity after a one-second delay. Accepting the
 * dialog runs DownloadApkTask, whose callbacks drive a progress dialog, a retry dialog on error
 * and the package installer on completion. Declining goes through nextOrCancel, which closes the
 * splash when the server marks the update as forced.
 */
package com.dallelor.pamu.ui

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.bean.AppVersionBean
import com.dallelor.pamu.net.AppCheckVersionTask
import com.dallelor.pamu.net.DownloadApkTask
import com.dallelor.pamu.net.DownloadCallback
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.setIsUpdate
import com.dallelor.pamu.utils.showDialogAppUpdate
import com.dallelor.pamu.utils.showDialogDownErr
import com.dallelor.pamu.utils.showProgressDialog

import java.io.File

class SplashActivity : AppCompatActivity() {

    /**
     * Delay in milliseconds before initEvent starts MainActivity.
     */
    private val SPLASH_DISPLAY_LENGHT = 1000
    var handler: Handler? = null
    /**
     * Null until the downloadStart callback creates it; the progress and completion callbacks
     * update or dismiss it through safe calls.
     */
    var progressDialog: ProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
       try{

           // When launched from the launcher into a task that already has other activities, the
           // splash finishes at once, so a second splash and version check do not start on top of
           // the existing screens.
           if (!isTaskRoot) {
               val action = intent.action
               if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action == Intent.ACTION_MAIN) {
                   finish()
                   return
               }
           }
       }catch (e:Exception){
           e.printStackTrace()
       }
        setContentView(R.layout.activity_splash)
        // Used by initEvent and the download error path; if onCreate returned early above, it
        // stays null.
        handler = Handler()
        setIsUpdate(this,false)
        try{
            initCheckVersion()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun initEvent() {
        //使用handler对象，调用postDelay方法
        if(handler!=null)
            // The action runs on the main looper one second later and finishes the splash, so Back
            // does not return to it.
            handler?.postDelayed({
            val mainIntent = Intent(this, MainActivity::class.java)
            startActivity(mainIntent)
            finish()
        }, SPLASH_DISPLAY_LENGHT.toLong())

    }

    private fun initCheckVersion() {
        AppCheckVersionTask(this, object :AppCheckVersionTask.CallbackListener{
            override fun onSuccess(bean: AppVersionBean) {
                val serVersion = bean.version_android
                e("do","1.0.8" +"  "+ serVersion)
                // True when the server version is newer than "1.0.8": server "1.0.10" gives true,
                // server "1.0.8" gives false.
                val isDown = compareVersion("1.0.8", serVersion)
                if(isDown){
                    // A forced update labels the left button as cancel, an optional one as "next
                    // time"; either way that button leads to nextOrCancel.
                    var leftID = if(isNeedForce(bean)) R.string.update_cancel else R.string.update_next
                    showDialogAppUpdate(this@SplashActivity,leftID, R.string.update_msg, R.string.update_title){it ->
                        if(it)
                            nowDownload(bean)
                        else if(!it){
                            nextOrCancel(bean)
                        }
                    }
                }else{
                    initEvent()
                }
            }
            // A failed check does not block startup; the app proceeds to MainActivity as if no
            // update existed.
            override fun onFailure() {
                initEvent()
            }
        }).checkVersion()
    }

    /**
     * Only status "1" means a forced update; "0", null or any other value counts as optional.
     */
    fun isNeedForce(bean:AppVersionBean):Boolean{
        var sta_android = bean.status_android
        if("0" == sta_android){
            return false
        }else if("1" == sta_android){
            return true
        }else{
            return false
        }
    }

    fun compareVersion(curVersion: String?, serVersion: String?): Boolean {
        try{
            val curVersionArr: List<String> = curVersion!!.split(".")// 6.4.0.9064
            val serVersionArr: List<String> = serVersion!!.split(".")// 6.7.0.9609
            if (curVersionArr.size == serVersionArr.size) {
                for (i in curVersionArr.indices) {
                    // 从各个位逐个相减
                    if (curVersionArr[i].toInt().compareTo(serVersionArr[i].toInt()) < 0) { // 如果服务器版本号某一位大于当前版本号，则提示升级
                        return true
                    } else if (curVersionArr[i].toInt().compareTo(
                            serVersionArr[i].toInt()
                        ) > 0
                    ) { // 如果服务器版本号某一位小于当前版本号，则不提示升级
                        return false
                    }
                }
            } else if (curVersionArr.size < serVersionArr.size) {
                for (i in curVersionArr.indices) {
                    // 从各个位逐个相减
                    if (curVersionArr[i].toInt().compareTo(serVersionArr[i].toInt()) < 0) { // 如果服务器版本号某一位大于当前版本号，则提示升级
                        return true
                    } else if (curVersionArr[i].toInt().compareTo(
                            serVersionArr[i].toInt()
                        ) > 0
                    ) { // 如果服务器版本号某一位小于当前版本号，则不提示升级
                        return false
                    }
                }
                // 服务器版本号多出的位中只要有大于0的，则提示升级
                for (i in curVersionArr.size until serVersionArr.size) {
                    if (serVersionArr[i].toInt() > 0) {
                        return true
                    }
                }
                return false
            } else if (curVersionArr.size > serVersionArr.size) {
                for (i in serVersionArr.indices) {
                    // 从各个位逐个相减
                    if (curVersionArr[i].toInt().compareTo(serVersionArr[i].toInt()) < 0) { // 如果服务器版本号某一位大于当前版本号，则提示升级
                        return true
                    } else if (curVersionArr[i].toInt().compareTo(
                            serVersionArr[i].toInt()
                        ) > 0
                    ) { // 如果服务器版本号某一位小于当前版本号，则不提示升级
                        return false
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

        return false
    }

    /**
     * 直接下载安装
     */
    fun nowDownload(bean: AppVersionBean){
        var downloadFile = DownloadApkTask(this, object : DownloadCallback{
            override fun downloadProgress(progress: Float) {
                progressDialog?.setProgress(progress.toInt())
            }

            override fun downloadStart() {
                e("do" ,"downloadStart")
                progressDialog  = showProgressDialog(this@SplashActivity)
            }

            override fun downloadError(err: String) {
                // One second later, on the UI thread, the progress dialog closes and an error
                // dialog appears; retry starts a fresh DownloadApkTask through nowDownload, and
                // the other choice goes through nextOrCancel.
                handler?.postDelayed({
                    runOnUiThread {
                        progressDialog?.dismiss()
                        showDialogDownErr(this@SplashActivity,R.string.update_down_errmsg, R.string.update_down_errtitle){ it ->
                            if(it)
                                nowDownload(bean)
                            else if(!it){
                                nextOrCancel(bean)
                            }
                        }
                    }
                }, 1000L)
                e("do",err)
            }

            override fun downloadCompleted(filePath: String) {

                e("do" ,"downloadCompleted")
                progressDialog?.dismiss()
                // After the file is handed to the installer the splash finishes, so MainActivity
                // is not started on this path.
                installApk(File(filePath))
                finish()
            }
        })
        downloadFile.downFile(bean.downUrl_android)
    }

    /**
     * Runs when the user declines the update or the retry: a forced update closes the splash
     * without reaching MainActivity, and an optional one continues to it after the usual delay.
     */
    fun nextOrCancel(bean: AppVersionBean){
        if(isNeedForce(bean)){
            finish()
        }else{
            initEvent()
        }
    }

    fun installApk(apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        val data: Uri?
        if (Build.VERSION.SDK_INT >= 24) {
            //Android7.0开始直接使用本地真实路径的Uri被认为是不安全的，会抛出FileUriExposedException异常
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // The authority string must match a FileProvider declared for this app, or
            // getUriForFile throws; the read-permission flag lets the installer open the content
            // URI.
            data = FileProvider.getUriForFile(this, "com.dallelor.pamu.fileprovider", apkFile)
        } else {
            data = Uri.parse("file://$apkFile")
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive")
        startActivity(intent)
    }
}
