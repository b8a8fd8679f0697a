/*
 * Runs audio playback as a foreground media-browser service that turns playback commands into
 * calls to a MediaPlayerManager and mirrors its state to the system. The service hands itself to
 * the manager as an Observer of AudioState. Each state delivered to onChanged rebuilds the
 * notification, updates the media session's metadata and playback state, and is rebroadcast to the
 * app. Commands come in two ways: start intents that carry a serialized AudioAction, and
 * media-button or transport events that reach the session callback. Both paths end in
 * mediaPlayerManager.dispatch. onCreate must run first, because every other method reads the
 * icons, manager and session it sets up.
 */
package com.mirivia.app720.app.features.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Observer
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioAction
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioState
import com.lesscouts.janu.R

class MediaPlayerService : MediaBrowserServiceCompat(), Observer<AudioState<AudioInfoSheet>> {

    /**
     * Loaded once in onCreate and reused for every notification action; lateinit, so reading them
     * before onCreate throws.
     */
    private lateinit var pauseIcon: IconCompat
    private lateinit var playIcon: IconCompat
    private lateinit var stopIcon: IconCompat

    /**
     * Created in onCreate and released in onDestroy. Its token is published as the service's
     * sessionToken and also attached to the notification's MediaStyle.
     */
    private lateinit var mediaSession: MediaSessionCompat

    private lateinit var mediaPlayerManager: MediaPlayerManager<AudioInfoSheet>

    /**
     * Runs before every notification is built. Creating a channel with an existing id updates that
     * channel instead of adding another.
     */
    private fun createNotificationChannel(context: Context) {
        val notificationService =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val name: CharSequence = context.getString(R.string.channel_favorite_name)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(MediaPlayerManager.channelId, name, importance)
        channel.description = ""
        notificationService.createNotificationChannel(channel)
    }

    /**
     * Returning null refuses browser connections, so clients cannot browse content here; control
     * goes through the session and start intents.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        return null
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
    }

    override fun onCreate() {
        super.onCreate()

        pauseIcon = IconCompat.createWithResource(applicationContext, R.drawable.ic_pause)
        playIcon = IconCompat.createWithResource(applicationContext, R.drawable.ic_play)
        stopIcon = IconCompat.createWithResource(applicationContext, R.drawable.ic_stop)

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The service passes itself, an Observer of AudioState, so state updates from the manager
        // can arrive in onChanged.
        mediaPlayerManager = MediaPlayerManager(audioManager, this)

        mediaSession = MediaSessionCompat(applicationContext, "PlayerService").apply {
            // Enable callbacks from media buttons, transport controls and queue commands
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                        or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                        or MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
            )
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() =
                    mediaPlayerManager.dispatch(AudioAction.Play())

                override fun onPause() =
                    mediaPlayerManager.dispatch(AudioAction.Pause())

                override fun onStop() =
                    mediaPlayerManager.dispatch(AudioAction.Stop())

                // SeekTo takes an Int, so the Long position in milliseconds is narrowed. Values
                // above Int.MAX_VALUE (about 24.8 days) wrap.
                override fun onSeekTo(pos: Long) =
                    mediaPlayerManager.dispatch(AudioAction.SeekTo(pos.toInt()))
            })
            // Inside apply, the bare sessionToken is the session's own token. The qualified
            // receiver is needed to assign it to the service, which then hands it to connecting
            // clients.
            this@MediaPlayerService.sessionToken = sessionToken
        }
    }

    override fun onDestroy() {
        // Closing goes through the same dispatch path as any other action, before the session it
        // might report to is released.
        mediaPlayerManager.dispatch(AudioAction.Close())
        mediaSession.release()
        super.onDestroy()
    }

    /**
     * An intent whose action is AudioAction's simple class name carries the action as an extra
     * under that same key. Any other intent is treated as a media-button intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            when (it.action) {
                AudioAction::class.simpleName -> {
                    (it.getSerializableExtra(AudioAction::class.simpleName) as AudioAction<AudioInfoSheet>)
                        .let { action ->
                            mediaPlayerManager.dispatch(action)
                            // Close ends the service as well as the player.
                            if (action is AudioAction.Close) {
                                stopSelf()
                            }
                        }
                }
                else -> {
                    // The notification buttons send media-button key events. handleIntent routes
                    // them into the session callback, so a tap on Pause ends up in onPause and
                    // then in dispatch.
                    MediaButtonReceiver.handleIntent(mediaSession, intent)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the let above skips.
        return START_STICKY
    }

    /**
     * Exactly one notification action matches the state: Paused offers Play, Playing offers Pause,
     * Stopped offers Stop, and Idle offers none.
     */
    fun showNotification(audioState: AudioState<AudioInfoSheet>) {
        createNotificationChannel(applicationContext)
        val builder = NotificationCompat.Builder(applicationContext, MediaPlayerManager.channelId).apply {
            setStyle(MediaStyle()
                .setMediaSession(mediaSession.sessionToken))
            setSmallIcon(R.drawable.ic_launcher_foreground)
            // Only Active states carry info, so other states get an empty title.
            setContentTitle(if (audioState is AudioState.Active) audioState.info.sheetTitle else "")
            setNotificationSilent()
        }

        when (audioState) {
            is AudioState.Active.Prepared.Paused -> {
                builder.apply {
                    addAction(
                        NotificationCompat.Action.Builder(
                            playIcon,
                            "Play",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(applicationContext, PlaybackStateCompat.ACTION_PLAY)
                        ).build()
                    )
                }
            }
            is AudioState.Active.Prepared.Playing -> {
                builder.apply {
                    addAction(
                        NotificationCompat.Action.Builder(
                            pauseIcon,
                            "Pause",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(applicationContext, PlaybackStateCompat.ACTION_PAUSE)
                        ).build()
                    )
                }
            }
            is AudioState.Active.Stopped -> {
                builder.addAction(
                    NotificationCompat.Action.Builder(
                        stopIcon,
                        "Stop",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(applicationContext, PlaybackStateCompat.ACTION_STOP)
                    ).build()
                )
            }
            is AudioState.Idle -> {
            }
        }

        val notification = builder.build()

        // For Idle the metadata stays empty, which replaces whatever title and duration the
        // session showed before.
        val metadataBuilder = MediaMetadataCompat.Builder()
        if (audioState is AudioState.Active) {
            metadataBuilder.apply {
                putString(MediaMetadataCompat.METADATA_KEY_TITLE, audioState.info.sheetTitle)
                putString(MediaMetadataCompat.METADATA_KEY_ARTIST, audioState.info.sheetTitle)

                // Duration exists only once the audio is Prepared; a Stopped state reports none.
                if (audioState is AudioState.Active.Prepared) {
                    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, audioState.duration)
                }
            }
        }

        mediaSession.setMetadata(metadataBuilder.build())

        // The session's allowed actions mirror the notification button. Position is given with
        // speed 1f, so controllers can advance progress on their own between updates.
        val state = when (audioState) {
            is AudioState.Active.Prepared.Paused -> {
                PlaybackStateCompat.Builder().apply {
                    setActions(
                        PlaybackStateCompat.ACTION_PLAY or
                                PlaybackStateCompat.ACTION_SEEK_TO
                    )
                    setState(PlaybackStateCompat.STATE_PAUSED, audioState.position, 1f)
                }
            }
            is AudioState.Active.Prepared.Playing -> {
                PlaybackStateCompat.Builder().apply {
                    setActions(
                        PlaybackStateCompat.ACTION_PAUSE or
                                PlaybackStateCompat.ACTION_SEEK_TO
                    )
                    setState(PlaybackStateCompat.STATE_PLAYING, audioState.position, 1f)
                }
            }
            is AudioState.Active.Stopped -> {
                PlaybackStateCompat.Builder().apply {
                    setActions(
                        PlaybackStateCompat.ACTION_PAUSE or
                                PlaybackStateCompat.ACTION_SEEK_TO
                    )
                    // Stopped is published with position 0.
                    setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1f)
                }
            }
            is AudioState.Idle -> {
                // An untouched builder publishes no allowed actions.
                PlaybackStateCompat.Builder()
            }
        }

        mediaSession.setPlaybackState(state.build())

        // Called on every state, Idle included. Because the id is always the same, each call
        // replaces the visible notification instead of adding one.
        startForeground(MediaPlayerManager.notificationId, notification)
    }

    /**
     * Refreshes the notification first, then broadcasts the same state. The state travels as an
     * extra keyed by AudioState's simple class name, under the "MediaPlayerGateway" action.
     */
    override fun onChanged(audioState: AudioState<AudioInfoSheet>) {
        showNotification(audioState)
        Intent().apply {
            action = "MediaPlayerGateway"
            putExtra(AudioState::class.simpleName, audioState)
            sendBroadcast(this)
        }
    }
}
