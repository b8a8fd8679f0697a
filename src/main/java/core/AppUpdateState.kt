package core

/** How a content download or update ended, as reported to the activity's AppUpdateCallback. */
enum class AppUpdateState {
    SUCCESS_DOWNLOAD,
    SUCCESS_UPDATE,
    FAILED
}
