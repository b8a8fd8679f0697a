/*
 * Builds its children in code: a row with the button, the title and the time, with the seek bar
 * below it. setupAudio gives the item, and bindState gives the shared state and the action
 * callback. The owner must call setState on every change, since the view never observes the
 * LiveData and only reads its value on a tap or a seek. States about another sheet reset the view
 * to its idle look.
 */
package com.mirivia.app720.app.features.audio

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.lesscouts.janu.R
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioAction
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioItem
import com.mirivia.app720.app.features.audio.MediaPlayerManager.AudioState

/** The audio sheet's player: a play/pause button, the title, a seek bar and the elapsed time. */
class AudioPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    val playButton = ImageButton(context)
    val titleText = TextView(context)
    val seekBar = SeekBar(context)
    val timeText = TextView(context)

    private var item: AudioItem<AudioInfoSheet>? = null
    private var state: LiveData<AudioState<AudioInfoSheet>>? = null
    private var perform: ((AudioAction<AudioInfoSheet>) -> Unit)? = null

    init {
        orientation = VERTICAL
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(playButton)
            // Zero width with weight 1 lets the title fill the space between the button and the
            // time.
            addView(titleText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(timeText)
        })
        addView(seekBar)
        playButton.setImageResource(R.drawable.ic_play)
        playButton.setOnClickListener { onPlayClick() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // A seek is sent only while this sheet's audio is active. Otherwise the bar moves
                // locally and playback is untouched.
                if (isCurrent(state?.value)) perform?.invoke(AudioAction.SeekTo(seekBar.progress))
            }
        })
    }

    fun setupAudio(item: AudioItem<AudioInfoSheet>) {
        this.item = item
        titleText.text = item.title
        // The bar's range is in milliseconds, taken from the metadata until a prepared state
        // supplies the player's own duration.
        seekBar.max = item.metadata.durationMilliseconds
        timeText.text = format(0, item.metadata.durationMilliseconds.toLong())
    }

    fun bindState(state: LiveData<AudioState<AudioInfoSheet>>, perform: (AudioAction<AudioInfoSheet>) -> Unit) {
        this.state = state
        this.perform = perform
    }

    fun setState(state: AudioState<AudioInfoSheet>) {
        val current = isCurrent(state)
        // The pause icon shows for this sheet's Playing state and also for its Stopped state while
        // preparing. The play icon shows for Paused and for any other sheet.
        playButton.setImageResource(if (current && state !is AudioState.Active.Prepared.Paused) R.drawable.ic_pause else R.drawable.ic_play)
        if (current && state is AudioState.Active.Prepared) {
            seekBar.max = state.duration.toInt()
            seekBar.progress = state.position.toInt()
            timeText.text = format(state.position, state.duration)
        } else {
            // For a Stopped state or another sheet, progress returns to zero and the time shows
            // 0:00 against the metadata duration.
            seekBar.progress = 0
            timeText.text = format(0, (item?.metadata?.durationMilliseconds ?: 0).toLong())
        }
    }

    /** Whether the state is about this view's sheet (another sheet's audio may be playing). */
    private fun isCurrent(state: AudioState<AudioInfoSheet>?) =
        state is AudioState.Active && state.info.sheetId == item?.metadata?.sheetId

    private fun onPlayClick() {
        val item = item ?: return
        val state = state?.value
        // Idle or another sheet's state starts this item, Paused resumes, Playing pauses, and this
        // sheet's Stopped state, still preparing, is stopped.
        perform?.invoke(
            when {
                !isCurrent(state) -> AudioAction.Play(item)
                state is AudioState.Active.Prepared.Paused -> AudioAction.Play()
                state is AudioState.Active.Prepared.Playing -> AudioAction.Pause()
                else -> AudioAction.Stop()
            }
        )
    }

    private fun format(position: Long, duration: Long): String {
        // Minutes are not wrapped into hours; for example, 3 725 000 ms gives 62:05.
        fun mmss(ms: Long) = "%d:%02d".format(ms / 60000, ms / 1000 % 60)
        return "${mmss(position)} / ${mmss(duration)}"
    }
}
