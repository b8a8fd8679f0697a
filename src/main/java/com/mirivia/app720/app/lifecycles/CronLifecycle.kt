/*
 * On each ON_START, collects the done surveys from the dao, flattens their responses into one JSON
 * array and uploads it through App360Client. When the call returns without error, the matching
 * Submission rows and their responses are deleted in a Realm transaction. request holds only one
 * upload: a new start cancels the previous one, and ON_STOP cancels the running one.
 */
package com.mirivia.app720.app.lifecycles

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.model.Submission
import app.remote.api.App360Client
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.mirivia.app720.app.AppActivity
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/** Sends the finished surveys to the backend when the app comes to the front; sent ones are deleted. */
class CronLifecycle(val activity: AppActivity) : LifecycleObserver {
    private var request: Request? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        val surveys = activity.dao.surveyDao().doneSurveys().findAll()
        if (surveys.isEmpty()) return
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // The survey dates identify what was sent; on success only submissions whose date is in
        // this list are deleted, so surveys finished during the upload stay for the next start.
        val sent = surveys.map { it.date }
        val items = JSONArray()
        // One item per response, so a survey with three responses adds three items that share its
        // survey_id and date.
        surveys.forEach { survey ->
            survey.responses.forEach { response ->
                items.put(JSONObject().put("survey_id", survey.id).put("question_id", response.timestamp)
                    .put("note", response.value).put("date", format.format(survey.date)))
            }
        }
        val appId = activity.getAppPreferences().appId
        request?.tryCancel()
        request = App360Client.uploadSurveyResults(
            appId.toString(),
            activity.myPreferenceManager.getProfileId(appId).toString(),
            activity.dao.userDao().currentUserId().toString(),
            items.toString()
        ).responseString { _, _, result ->
            if (result.component2() == null && !activity.dao.realm.isClosed) {
                activity.dao.realm.executeTransaction { realm ->
                    realm.where(Submission::class.java).equalTo("flag", true).findAll()
                        .filter { it.date in sent }
                        .forEach { survey ->
                            survey.responses.toList().forEach { it.deleteFromRealm() }
                            survey.deleteFromRealm()
                        }
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        request?.tryCancel()
    }
}
