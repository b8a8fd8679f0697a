/*
 * A receiver listens for the "MediaPlayerGateway" action and copies any AudioState extra, keyed by
 * the class's simple name, into the LiveData; other extras are ignored. Each dispatch starts
 * MediaPlayerService with the action serialised under the same kind of key. The receiver is
 * registered at construction and unregistered in onCleared, so it lives as long as the view model.
 */
package com.mirivia.app720.app.features.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioAction
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioState

/**
 * The screens' side of the audio player: actions go to MediaPlayerService, which plays in the
 * background, and the states it broadcasts come back as [state].
 */
class AudioPlayerViewModel(
    private val context: Context,
    private val audioManagerProvider: () -> AudioManager
) : ViewModel() {
    /**
     * Idle until the service's first broadcast arrives.
     */
    private val mutableState = MutableLiveData<AudioState<AudioInfoSheet>>(AudioState.Idle())
    val state: LiveData<AudioState<AudioInfoSheet>> = mutableState

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("UNCHECKED_CAST")
            (intent.getSerializableExtra(AudioState::class.simpleName) as? AudioState<AudioInfoSheet>)
                ?.let { mutableState.value = it }
        }
    }

    init {
        // From Android 13, a receiver registered at runtime must say whether it is exported. Not
        // exported limits it to broadcasts sent within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, IntentFilter("MediaPlayerGateway"), Context.RECEIVER_NOT_EXPORTED) else
        context.registerReceiver(receiver, IntentFilter("MediaPlayerGateway"))
    }

    fun dispatch(action: AudioAction<AudioInfoSheet>) {
        context.startService(Intent(context, MediaPlayerService::class.java).apply {
            setAction(AudioAction::class.simpleName)
            putExtra(AudioAction::class.simpleName, action)
        })
    }

    override fun onCleared() {
        context.unregisterReceiver(receiver)
        super.onCleared()
    }
}
