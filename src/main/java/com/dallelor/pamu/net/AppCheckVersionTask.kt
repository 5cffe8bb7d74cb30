/*
 * Fetches the app version record through NetService.checkApkVersion and reports it to a
 * CallbackListener. The constructor builds the service once. checkVersion enqueues the call with
 * an inner Back callback. Back reads the response body as a JSON string, parses it into
 * AppVersionBean with fromJson, and passes it to onSuccess. Transport failures, non-successful
 * responses and parse exceptions all end in onFailure. A successful response with a null body
 * calls neither method.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE") // t.printStackTrace(): see -Xuse-old-class-files-reading in pom.xml
package com.dallelor.pamu.net

import android.content.Context
import com.dallelor.pamu.bean.AppVersionBean
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.fromJson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AppCheckVersionTask(val context: Context,val listener:CallbackListener) {

    private var service: NetService?

    init {
        service = HttpClientManager.getInstance(null).client.createService(NetService::class.java)
    }

    fun checkVersion() {
        try {
            val call = service?.checkApkVersion()
            call?.enqueue(Back())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class Back : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            listener.onFailure()
            t.printStackTrace()
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            try {
                if (response.isSuccessful) {
                    response.body()?.let {
                        val json = it.string()
                        listener.onSuccess(fromJson(json, AppVersionBean::class.java))
                        e("onResponse", json)
                    }
                } else {
                    e("onResponse", "服务连接失败")
                    listener.onFailure()
                }
            } catch (e: Exception) {
                // This catch also takes exceptions thrown by onSuccess itself, so a listener can
                // receive onFailure after its onSuccess has started.
                e.printStackTrace()
                listener.onFailure()
            }
        }
    }

    interface CallbackListener {
        fun onSuccess(bean: AppVersionBean)
        fun onFailure()
    }

}
