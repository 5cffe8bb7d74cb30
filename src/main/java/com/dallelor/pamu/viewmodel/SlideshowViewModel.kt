/*
 * Triggers one slideshow fetch when the ViewModel is created and republishes the repository's
 * LiveData as slideData and error. The nested Factory supplies the Application this ViewModel
 * needs, since it takes a constructor argument.
 */
package com.dallelor.pamu.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dallelor.pamu.bean.SlideshowBean
import kotlinx.coroutines.launch

class SlideshowViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: SlideshowRepository = SlideshowRepository(application)
    /**
     * These are the repository's own LiveData instances, so posts made on the IO thread reach this
     * ViewModel's observers without copying.
     */
    val slideData: MutableLiveData<SlideshowBean> = repository.liveData
    val error: MutableLiveData<String> = repository.errorLiveData

    init {
        getSlideshow()
    }

    private fun getSlideshow(){
        // Because the fetch runs in viewModelScope, it is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            repository.getSlideshow()
        }
    }

    class Factory(val application: Application) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other requested class falls through to the IllegalArgumentException.
            if (modelClass.isAssignableFrom(SlideshowViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return SlideshowViewModel(application) as T
            }
            throw IllegalArgumentException("Unable to construct viewmodel")
        }
    }
}
