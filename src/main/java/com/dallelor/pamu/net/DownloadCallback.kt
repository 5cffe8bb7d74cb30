package com.dallelor.pamu.net

interface DownloadCallback{

    fun downloadStart()
    /**
     * 下载进度
     * @param progress Float
     */
    fun downloadProgress( progress: Float )

    /**
     * 下载完成
     * @param filePath String
     */
    fun downloadCompleted( filePath: String )

    /**
     * 下载异常
     * @param err String
     */
    fun downloadError( err: String )

}
