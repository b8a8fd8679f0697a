/*
 * dispatch maps each action onto one MediaPlayer, kept together with its item and a prepared flag.
 * Play loads a new item or resumes the current one, and Pause and SeekTo act only after
 * preparation. Stop and Close release everything back to Idle. Every assignment to state goes
 * through its setter, which notifies the observer at once, so load, publish and release are the
 * points where changes are reported.
 */
package com.mirivia.app720.app.features.audio

import android.media.AudioManager
import android.media.MediaPlayer
import androidx.lifecycle.Observer
import java.io.Serializable

/**
 * Plays one audio item at a time through Android's MediaPlayer and reports every change of state
 * to the observer: Stopped while the item is being prepared, then Playing or Paused.
 */
class MediaPlayerManager<T : Serializable>(
    private val audioManager: AudioManager,
    private val observer: Observer<AudioState<T>>
) {
    class AudioItem<T>(val source: Source, val title: String, val metadata: T) : Serializable {
        sealed class Source : Serializable {
            class Url(val url: String) : Source()
        }
    }

    /**
     * Actions and states are Serializable so they can travel as intent extras between the screens
     * and the service.
     */
    sealed class AudioAction<T> : Serializable {
        /** Starts the item given, or resumes the current one. */
        class Play<T>(val item: AudioItem<T>? = null) : AudioAction<T>()
        class Pause<T> : AudioAction<T>()
        class PlayPause<T> : AudioAction<T>()
        class Stop<T> : AudioAction<T>()
        class SeekTo<T>(val position: Int) : AudioAction<T>()
        class Close<T> : AudioAction<T>()
    }

    sealed class AudioState<T> : Serializable {
        class Idle<T> : AudioState<T>()

        sealed class Active<T>(val info: T) : AudioState<T>() {
            class Stopped<T>(info: T) : Active<T>(info)

            /**
             * Duration and position are in milliseconds, read from the MediaPlayer at the moment
             * of publishing.
             */
            sealed class Prepared<T>(info: T, val duration: Long, val position: Long) : Active<T>(info) {
                class Paused<T>(info: T, duration: Long, position: Long) : Prepared<T>(info, duration, position)
                class Playing<T>(info: T, duration: Long, position: Long) : Prepared<T>(info, duration, position)
            }
        }
    }

    private var player: MediaPlayer? = null
    private var item: AudioItem<T>? = null
    /**
     * A MediaPlayer may only start, pause or seek after preparation. This flag guards those calls
     * until the prepared listener sets it.
     */
    private var prepared = false

    var state: AudioState<T> = AudioState.Idle()
        private set(value) {
            field = value
            observer.onChanged(value)
        }

    fun dispatch(action: AudioAction<T>) {
        when (action) {
            is AudioAction.Play -> {
                val next = action.item
                // A new item is loaded when its metadata differs by equals from the current one,
                // or when no player exists. The same item, or a Play without an item, resumes
                // instead, which does nothing before preparation.
                if (next != null && (next.metadata != item?.metadata || player == null)) load(next) else resume()
            }
            is AudioAction.Pause -> pause()
            is AudioAction.PlayPause -> if (state is AudioState.Active.Prepared.Playing) pause() else resume()
            is AudioAction.SeekTo -> player?.takeIf { prepared }?.seekTo(action.position)
            is AudioAction.Stop, is AudioAction.Close -> release()
        }
    }

    private fun load(next: AudioItem<T>) {
        // release publishes Idle and load then publishes Stopped, so the observer sees both states
        // in turn.
        release()
        item = next
        val url = (next.source as AudioItem.Source.Url).url
        player = MediaPlayer().apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setOnPreparedListener {
                prepared = true
                // Playback starts as soon as preparation finishes, without another Play action.
                resume()
            }
            setOnCompletionListener { publish(false) }
            // After a seek, the state is published again with the new position, keeping whether it
            // was playing.
            setOnSeekCompleteListener { publish(it.isPlaying) }
            setDataSource(url)
            // Preparation runs asynchronously, so the Stopped state below is reported before it
            // completes.
            prepareAsync()
        }
        state = AudioState.Active.Stopped(next.metadata)
    }

    private fun resume() {
        val player = player?.takeIf { prepared } ?: return
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        player.start()
        publish(true)
    }

    private fun pause() {
        // Pausing a player that is not playing does nothing and reports nothing.
        val player = player?.takeIf { prepared && it.isPlaying } ?: return
        player.pause()
        publish(false)
    }

    private fun publish(playing: Boolean) {
        val player = player ?: return
        val info = item?.metadata ?: return
        val duration = player.duration.toLong()
        val position = player.currentPosition.toLong()
        state = if (playing) AudioState.Active.Prepared.Playing(info, duration, position)
        else AudioState.Active.Prepared.Paused(info, duration, position)
    }

    private fun release() {
        player?.release()
        player = null
        item = null
        prepared = false
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(null)
        state = AudioState.Idle()
    }

    companion object {
        const val channelId = "audio_player"
        const val notificationId = 720
    }
}
