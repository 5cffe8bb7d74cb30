/*
 * Fetches slideshow data in the app's language on the IO dispatcher. It posts the result to
 * liveData, or an empty string to errorLiveData if anything throws.
 */
package com.dallelor.pamu.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.dallelor.pamu.bean.SlideshowBean
import com.dallelor.pamu.net.HttpClientManager
import com.dallelor.pamu.net.NetService
import com.dallelor.pamu.utils.isZh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SlideshowRepository constructor(
    val context: Context,
    val liveData: MutableLiveData<SlideshowBean> = MutableLiveData(),
    val errorLiveData: MutableLiveData<String> = MutableLiveData(),
    private val netService: NetService = HttpClientManager.getInstance(null).client.createService(NetService::class.java)
) {
    /**
     * The function returns only after the request finishes or fails, because withContext suspends
     * the caller until then.
     */
    suspend fun getSlideshow() = withContext(Dispatchers.IO) {
        try {
            // 指定语言 en-英文 ch-中文
            val language = if (isZh(context)) "ch" else "en"
            val data = netService.getSlideshow(language)
            liveData.postValue(data)
        } catch (e: Exception) {
            // The exception is discarded, so observers receive only an empty message.
            errorLiveData.postValue("")
        }
    }
}
