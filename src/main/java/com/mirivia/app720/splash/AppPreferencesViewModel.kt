package com.mirivia.app720.splash

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job

/** Holds the splash screen's state; the activity's job is cancelled with it. */
class AppPreferencesViewModel(private val job: Job) : ViewModel() {
    private val mutableState = MutableLiveData<ViewState>()
    val state: LiveData<ViewState> = mutableState

    fun setState(viewState: ViewState) {
        mutableState.value = viewState
    }

    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }
}
