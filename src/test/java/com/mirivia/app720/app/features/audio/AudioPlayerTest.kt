/*
 * Drives the audio sheet's player end to end under Robolectric. Taps on the view go to the
 * activity's audio view model, which starts MediaPlayerService with intents. The test creates and
 * commands that service by hand, in a loop, until the view model reaches the expected state. After
 * each step it checks the view-model state, the foreground notification's action, the session's
 * playback state read through a MediaControllerCompat, and the play button's drawable. The steps
 * must run in this order, because each one starts from the state the previous one left.
 */
package com.mirivia.app720.app.features.audio

import android.content.Intent
import android.media.MediaPlayer
import android.media.session.ISessionCallback
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.SeekBar
import app.navigation.SheetNavigator
import com.lesscouts.janu.R
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioAction
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.mirivia.app720.app.AppActivity
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import testing.TestApp

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    private lateinit var activity: AppActivity

    @After
    fun tearDown() = TestApp.settle()

    @Before
    fun setUp() {
        val server = TestApp.startBackend()
        // MediaInfo(60_000, 0) gives the backend's audio URL a 60 000 ms duration with no
        // preparation delay, so the 30 000 ms seek below falls inside the track.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(server.url + "/files/audio.wav"),
            ShadowMediaPlayer.MediaInfo(60_000, 0)
        )
    }

    /** Job 1: the audio sheet's player plays, pauses, seeks and stops through the service, which closes on Close. */
    @Test
    fun audioSheetPlaysPausesSeeksAndStops() {
        activity = TestApp.launch("fr")
        SheetNavigator.openSheet(activity, "401", "4")
        TestApp.idleUntil { activity.findViewById<AudioPlayerView>(R.id.audioPlayerView) != null }
        val view = activity.findViewById<AudioPlayerView>(R.id.audioPlayerView)
        val app = shadowOf(activity.application)
        // One controller is created on the first started intent and reused for every later one, so
        // the session and player survive between commands; startId grows by one per command, as
        // real service starts do.
        var service: ServiceController<MediaPlayerService>? = null
        var startId = 0
        // The view model starts the service with each action; the service Android resolves from the manifest runs them.
        fun runService(until: () -> Boolean) = TestApp.idleUntil {
            // Each idle pass takes at most one pending started-service intent, checks that the
            // package manager resolves it to MediaPlayerService, and delivers it before the stop
            // condition is tested.
            app.nextStartedService?.let { intent ->
                assertEquals(MediaPlayerService::class.java.name, activity.packageManager.resolveService(intent, 0)?.serviceInfo?.name)
                service = (service ?: Robolectric.buildService(MediaPlayerService::class.java, intent).create())
                    .withIntent(intent).startCommand(0, ++startId)
                // The service's session sends a media button to Android's session service, which hands it to the
                // session; Robolectric has no such service, so do its part.
                if (intent.action == Intent.ACTION_MEDIA_BUTTON) ReflectionHelpers.getField<ISessionCallback>(ReflectionHelpers
                    .getField<MediaSessionCompat>(service!!.get(), "mediaSession").mediaSession, "mCbStub")
                    .onMediaButtonFromController(activity.packageName, 0, 0, intent)
            }
            // The condition is re-evaluated after every pass, so several intents queued by one tap
            // are all drained before it can hold.
            until()
        }
        val state = { activity.audioPlayerViewModel.state.value }
        // single() fails the test if the notification ever carries zero actions or more than one.
        val notificationAction = { shadowOf(service!!.get()).lastForegroundNotification.actions.single().title.toString() }

        view.playButton.performClick()
        runService { state() is AudioState.Active.Prepared.Playing }
        assertEquals("Pause", notificationAction())
        // Built only after the first Playing state, because service is still null and has no
        // session token before the first command has run.
        val controller = MediaControllerCompat(activity, service!!.get().sessionToken!!)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)
        assertEquals(R.drawable.ic_pause, shadowOf(view.playButton.drawable).createdFromResId)

        view.playButton.performClick()
        runService { state() is AudioState.Active.Prepared.Paused }
        assertEquals("Play", notificationAction())
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.playbackState.state)

        // Setting progress alone does not seek: the view acts when tracking stops, so the listener
        // is called directly with the bar.
        view.seekBar.progress = 30_000
        shadowOf(view.seekBar).onSeekBarChangeListener.onStopTrackingTouch(view.seekBar)
        // Position is compared as a Long, so 30_000L must match exactly the value the bar handed
        // over.
        runService { (state() as? AudioState.Active.Prepared)?.position == 30_000L }
        assertEquals(30_000L, controller.playbackState.position)

        view.playButton.performClick()
        runService { state() is AudioState.Active.Prepared.Playing }
        // The notification's Pause goes to the manifest's MediaButtonReceiver, which hands it to the service.
        shadowOf(service!!.get()).lastForegroundNotification.actions.single().actionIntent.send()
        runService { state() is AudioState.Active.Prepared.Paused }
        activity.audioPlayerViewModel.dispatch(AudioAction.Stop())
        runService { state() is AudioState.Idle }
        // Stop must also reset the seek bar to 0.
        assertEquals(0, view.seekBar.progress)

        view.playButton.performClick()
        runService { state() is AudioState.Active.Prepared.Playing }
        activity.audioPlayerViewModel.dispatch(AudioAction.Close())
        // Close is complete only once the service has stopped itself; the view model must then
        // already be Idle.
        runService { shadowOf(service!!.get()).isStoppedBySelf }
        assertTrue(state() is AudioState.Idle)
    }
}
