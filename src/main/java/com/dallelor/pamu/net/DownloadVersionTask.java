/*
 * Downloads a file from a URL and saves it in the app's external files directory, named after the
 * last path segment of the URL. downFile starts an asynchronous request and reports the start
 * right away. On an HTTP success, Back passes the body to a background thread, and saveFile
 * streams it to disk. The outcome is downloadCompleted with the absolute path, or downloadError.
 * The url field is shared between downFile and getFile, so starting another download before the
 * first file is created changes that file's name.
 */
package com.dallelor.pamu.net;

import android.content.Context;

import com.dallelor.pamu.utils.LogUtilsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DownloadVersionTask {
    private NetService service = null;
    private String url = "";
    Context context;
    DownloadCallback callback;

    public DownloadVersionTask(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
        service = HttpClientManager.getInstance(null).getClient().createService(NetService.class);
    }

    public void downFile(String url) {
        this.url = url;
        service.downloadFile(url).enqueue(new Back());
        // This fires right after the request is queued and does not wait for any server response.
        callback.downloadStart();
    }

    class Back implements Callback<ResponseBody> {

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            if (response.isSuccessful()) {
                LogUtilsKt.e("DownloadTask", "服务连接成功，开始下载文件");
                ResponseBody body = response.body();
                // Each response gets its own single-thread executor. Calling shutdown right after
                // execute lets the queued save finish, then the thread ends.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveFile(body);
                    }
                });
                executorService.shutdown();

            } else {
                LogUtilsKt.e("DownloadTask", "服务连接失败");
                // For example, a not-found reply reports "HTTP 404".
                callback.downloadError("HTTP " + response.code());
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            callback.downloadError(t.toString());
        }
    }

    /**
     * 写文件到sd中
     */
    public void saveFile(ResponseBody body) {
        InputStream inputStream = null;
        int len = 0;
        FileOutputStream fileOutputStream = null;
        byte[] bytes = new byte[2048];
        try {
            inputStream = body.byteStream();
            // If getFile returns null or the directory is unavailable, the following line throws.
            // The catch below turns this into downloadError.
            File file = getFile();
            File dir = file.getParentFile();
            if (dir == null) throw new FileNotFoundException("target file has no dir.");
            if (!dir.exists()) dir.mkdirs();
            // getFile has already created the file, and FileOutputStream truncates any earlier
            // contents.
            if (!file.exists()) file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            // contentLength is -1 when the server gives no size; it is only used in the progress
            // log.
            double total = body.contentLength();//总大小
            double downloaded = 0;
            // Copies in chunks of up to 2048 bytes until read returns -1 at end of stream.
            while ((len = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, len);
                downloaded += len;
                LogUtilsKt.e("progress", total + "___" + downloaded);
            }
            fileOutputStream.flush();
            callback.downloadCompleted(file.getAbsolutePath());
        } catch (Exception e) {
            callback.downloadError(e.toString());
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {

            }

        }
    }

    /**
     * 创建文件
     *
     * @return 文件
     */
    private File getFile() {
        File savePath;
        String path = "";
        try {
            savePath = context.getExternalFilesDir(null);
            if (!savePath.exists()) savePath.mkdirs();
            // A URL like "host/fw/app.bin" gives "app.bin". With no '/', lastIndexOf returns -1
            // and the whole URL becomes the name. A query such as "?x=1" stays in the name.
            path = url;
            int i = path.lastIndexOf('/');
            String fileName = path.substring(i + 1);
            LogUtilsKt.e("name", fileName);
            path = savePath.getAbsolutePath() + File.separator + fileName;
            savePath = new File(path);
            if (!savePath.exists()) savePath.createNewFile();
            return savePath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

}
