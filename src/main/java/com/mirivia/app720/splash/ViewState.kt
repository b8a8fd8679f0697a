package com.mirivia.app720.splash

/** What the splash screen shows: a loading message with optional progress, or an error. */
sealed class ViewState {
    class Loading(val message: String, val progress: Int? = null) : ViewState()
    class Error(val exception: Exception, val title: String, val message: String) : ViewState()
}
