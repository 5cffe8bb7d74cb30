/*
 * Downloads a file from a URL through NetService.downloadFile into the app's external files
 * directory, reporting through an optional DownloadCallback. downFile stores the URL, enqueues the
 * request and calls downloadStart. On success, Back hands the body to saveFile through
 * threadExecute. saveFile copies the stream in 1024-byte chunks, reports percentage progress, and
 * ends with downloadCompleted and the absolute path, or downloadError on any exception.
 */
package com.dallelor.pamu.net

import android.content.Context
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.threadExecute
import java.io.File
import java.io.FileOutputStream
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadApkTask(val context: Context, val callback: DownloadCallback?) {

    private var service: NetService?
    private var url: String = ""

    init {
        service = HttpClientManager.getInstance(null).client.createService(NetService::class.java)
    }

    fun downFile(url: String) {
        // getFile later builds the file name from this field, so it must be set before the request
        // is enqueued.
        this.url = url
        val call = service?.downloadFile(url)
        call?.enqueue(Back())
        callback?.downloadStart()
    }

    inner class Back : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            callback?.downloadError(t.toString())
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (response.isSuccessful) {
                e("DownloadApkTask", "服务连接成功，开始下载文件")
                val body = response.body()
                // A null body ends here with no further callback.
                body?.let {
                    threadExecute {
                        saveFile(it)
                    }
                }
            } else {
                callback?.downloadError("")
                e("DownloadApkTask", "服务连接失败")
            }
        }
    }

    internal fun saveFile(body: ResponseBody) {

        val length = body.contentLength()

        val inputStream = body.byteStream()

        var os: FileOutputStream? = null

        try {
            val file = getFile()
            os = FileOutputStream(file)
            // 缓存区
            val bytes: ByteArray = ByteArray(1024)


            // 每次读取的字节数(长度)
            var len = 0
            // 总读取字节数
            var bytesSum = 0F
            // 下载进度百分比
            var progress: Float = 0F
            // Example: with a length of 2048, the first full 1024-byte read gives 1024 / 2048 *
            // 100 = 50.
            while (inputStream.read(bytes).also { len = it } != -1) {
                //写入到文件中
                os.write(bytes, 0, len)
                // 更新下载总量
                bytesSum += len
                // 计算下载百分比
                progress = bytesSum / length * 100
                // 更新进度（长度未知时为-1，不报告）
                if (length > 0) callback?.downloadProgress(progress)
            }


            os.flush()
            callback?.downloadCompleted(file.absolutePath)
        } catch (e: Exception) {
            callback?.downloadError(e.toString())
        } finally {
            inputStream.close()
            os?.close()
        }

    }

    private fun getFile(): File {
        var filesDir: File? = context.getExternalFilesDir(null)


        if (filesDir != null) {
            if (!filesDir.exists()) {
                filesDir.mkdirs()
            }
        }

        // The loop scans backward for the last '/'. For ".../files/app.apk" the name is "app.apk".
        // A URL with no '/' leaves indexOfLast at -1, so the whole URL becomes the name.
        var indexOfLast = -1
        for (i in (url.length - 1) downTo 0) {
            if (url[i] == '/') {
                indexOfLast = i
                break;
            }
        }
        var fileName = url.substring(indexOfLast + 1)

        // If the file already exists, it is reused; FileOutputStream then truncates it, so a
        // repeated download overwrites it.
        return File(filesDir, fileName).also {
            if (!it.exists())
                it.createNewFile()
        }
    }

}
