package app.base

/** Build-time settings of the app. */
object AppConfig {
    const val remoteHost = "www.backend.example"
}
