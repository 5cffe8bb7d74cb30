/*
 * Downloads a file from a URL and saves it in the app's external files directory, reporting each
 * stage to an optional DownloadCallback. downFile stores the URL and enqueues the request. The
 * inner Back class checks the response and passes a 2xx body to saveFile through threadExecute.
 * saveFile streams the body into the file that getFile names after the URL's last path segment. It
 * then reports that path or, when getIsOrNotT10M is true, unpacks the file as a zip into the same
 * folder.
 */
package com.dallelor.pamu.net

import android.content.Context
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.getIsOrNotT10M
import com.dallelor.pamu.utils.threadExecute
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

class DownloadTask(val context: Context, private val callback: DownloadCallback?) {
    private var url = ""
    private var service: NetService? =
        HttpClientManager.getInstance(null).getClient().createService(NetService::class.java)

    fun downFile(url: String) {
        this.url = url
        val call = service?.downloadFile(url)
        call?.enqueue(Back())
        // enqueue returns at once and the request runs asynchronously, so start is reported
        // without waiting for the response.
        callback?.downloadStart()
    }

    /**
     * Routes the Retrofit result: transport failures and non-2xx codes become downloadError, and a
     * 2xx body goes to saveFile.
     */
    inner class Back : Callback<ResponseBody> {
        // 连接服务器失败回调
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            callback?.downloadError(t.toString())
        }

        // 连接服务器成功回调
        override fun onResponse(
            call: Call<ResponseBody>,
            response: Response<ResponseBody>
        ) {
            if (response.isSuccessful) {
                e("DownloadTask", "服务连接成功，开始下载文件")
                // 这里是重点，这里获取的参数就是接口返回的文件数据，
                // 再将其存储到本地就可以了
                response.body()?.let {
                    // 创建一个线程去执行写入本地文件的任务
                    threadExecute {
                        // saveFile blocks on stream reads, so it runs through threadExecute
                        // instead of inside this callback; its callbacks fire on whatever thread
                        // threadExecute uses.
                        saveFile(it)
                    }
                }
            } else {
                e("DownloadTask", "服务连接失败")
                callback?.downloadError("HTTP " + response.code())
            }
        }
    }

    /**
     * 将文件存储到本地
     */
    private fun saveFile(body: ResponseBody) {
        // 文件总长度
        val contentLength = body.contentLength()
        // inputStream就是对应的文件流
        val inputStream = body.byteStream()
        // outputStream就是把内容写到本地的流
        var outputStream: FileOutputStream? = null
        try {
            // 在执行此方法前要先创建好一个文件，用来存储下载的内容
            val file = getFile()
            outputStream = FileOutputStream(file)
            val bytes = ByteArray(1024)
            // 当前进度长度
            var progressLength = 0.0f
            var len: Int
            // 循环读取数据
            while (inputStream.read(bytes).also { len = it } != -1) {
                outputStream.write(bytes, 0, len)
                progressLength += len.toFloat()
                // 下载进度（长度未知时为-1，不报告）
                val progressRate = progressLength / contentLength * 100
                if (contentLength > 0) callback?.downloadProgress(progressRate)
            }
            outputStream.flush()
            // 如果是T10M的地址，需要对下载的文件进行解压
            if (getIsOrNotT10M(context)) {
                val folderPath = file.parent
                // The unzip path reports downloadCompleted itself with a directory, so the
                // archive's own path is not reported.
                unZipSelectedFile(file, folderPath!!)
            }
            // 下载完成
            else
                callback?.downloadCompleted(file.absolutePath)
        } catch (e: Exception) {
            // Any failure creating or writing the file is reported as the exception text; the
            // finally block closes both streams either way.
            callback?.downloadError(e.toString())
        } finally {
            inputStream.close()
            outputStream?.close()
        }
    }

    /**
     * 获取文件File
     */
    @Throws(IOException::class)
    private fun getFile(): File {
        val path = context.getExternalFilesDir(null)
        if (path != null && !path.exists()) {
            path.mkdirs()
        }
        // For "x/y/app.zip" the index is 3 and the name is "app.zip"; a URL without '/' gives
        // index -1 and keeps the whole string.
        val index = url.lastIndexOf('/')
        val fileName = url.substring(index + 1)
        val file = File(path, fileName)
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    /**
     * 解压缩一个文件
     *
     * @param zipFile    压缩文件
     * @param folderPath 解压缩的目标目录
     */
    private fun unZipSelectedFile(zipFile: File, folderPath: String): ArrayList<File> {
        // Returns the extracted files, and reports downloadCompleted only when at least one was
        // written; failures go to downloadError.
        val fileList = ArrayList<File>()
        try {
            val desDir = File(folderPath)
            if (!desDir.exists()) {
                desDir.mkdirs()
            }
            val zf = ZipFile(zipFile)
            for (entry in zf.entries()) {
                val desFilePath = folderPath + File.separator + entry.name
                val desFile = File(desFilePath)
                // 跳过路径超出目标目录的条目
                if (!desFile.canonicalPath.startsWith(desDir.canonicalPath + File.separator)) {
                    // For example, an entry named "../a.bin" resolves beside the target directory
                    // rather than under it, so it is not written.
                    continue
                }
                if (entry.isDirectory) {
                    continue
                }
                if (desFile.exists()) {
                    desFile.delete()
                }
                if (!desFile.exists()) {
                    val fileParentDir = File(desFile.parent!!)
                    if (!fileParentDir.exists()) {
                        fileParentDir.mkdirs()
                    }
                    desFile.createNewFile()
                }
                val input = zf.getInputStream(entry)
                val out = FileOutputStream(desFilePath)
                val buffer = ByteArray(1024)
                var realLength = input.read(buffer)
                while (realLength != -1) {
                    out.write(buffer, 0, realLength)
                    realLength = input.read(buffer)
                }
                input.close()
                out.close()
                fileList.add(desFile)
            }
            zf.close()
            if (fileList.size > 0) {
                // The reported path is the first written file's folder: for an entry "sub/a.bin"
                // that is folderPath/sub, not folderPath.
                callback?.downloadCompleted(fileList[0].parent!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback?.downloadError(e.toString())
        }
        return fileList
    }
}
