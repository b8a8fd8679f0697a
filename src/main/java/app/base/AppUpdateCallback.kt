package app.base

import core.AppUpdateState

/** What an activity hears from a content download or update. */
interface AppUpdateCallback {
    fun onAppUpdateFailed(appId: Long, updateTimeInSeconds: Long) {}
    fun onDownloadFailed(appId: Long, parseTimeMs: Long) {}
    fun onUpdateResult(appUpdateState: AppUpdateState, appId: Long) {}
    fun onAppUpdateState(updateState: AppUpdateState, version: Long) {}
    fun onProgress(max: Long, offset: Long) {}
}
