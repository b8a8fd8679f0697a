package core

import android.app.Application

/** The Android application class at the root of the app's application classes. */
abstract class CoreApplication : Application()
