/*
 * Declares the Retrofit endpoints. Suspend functions return parsed beans, while the others return
 * a Call of raw ResponseBody. downloadFile takes a full @Url and is marked @Streaming, so
 * DownloadTask reads the body as a stream instead of having it buffered.
 */
package com.dallelor.pamu.net

import com.dallelor.pamu.bean.DeviceAreaCheckBean
import com.dallelor.pamu.bean.SlideshowBean
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface NetService {
    @GET("/service_api/findDialApplyPicture.do")
    suspend fun getSlideshow(@Query("language") language: String): SlideshowBean

    @GET("/service_api/updateVersion.do")
    fun checkVersion(@Query("type") type: String): Call<ResponseBody>

    /**
     * For type "updateVersion" this builds the same path that checkVersion uses, but without the
     * query.
     */
    @GET("/service_api/{type}.do")
    fun checkVersionTest(@Path("type") type: String): Call<ResponseBody>

    @GET("/products/isEnabled")
    suspend fun checkDeviceArea(
        @Query("productName") deviceName: String,
        @Query("deviceId") deviceId: String,
        @Query("deviceLocation") deviceLoc: String
    ): DeviceAreaCheckBean

    // 检测最新版本
    @GET("/service_api/updateT10_App.do?type=T10")
    fun checkApkVersion(): Call<ResponseBody>

    // 下载文件
    @Streaming
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>
}
