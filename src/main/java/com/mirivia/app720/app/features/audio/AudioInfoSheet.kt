package com.mirivia.app720.app.features.audio

import java.io.Serializable

/** What the player shows of the audio sheet being played. */
data class AudioInfoSheet(
    val sheetTitle: String,
    val sheetId: String,
    val durationMilliseconds: Int,
    val categoryId: String?
) : Serializable
