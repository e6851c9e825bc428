/*
 * Passes native events into the game script and records which activity is currently resumed. emit
 * builds a JavaScript call and evaluates it through the Cocos bridge. The lifecycle callbacks keep
 * front set from an activity's resume until its pause.
 */
package vip.ifishnow.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cocos.lib.CocosJavascriptJavaBridge
import org.json.JSONObject

/** Hands native events to the script, and knows the activity in front. */
object EventTracker : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var front: Activity? = null

    fun currentActivity(): Activity? = front

    fun emit(name: String, data: JSONObject) {
        // The ifnEvent guard drops the event if the script has not defined its handler yet; for
        // example, emit("push", {"body":"x"}) evaluates window.ifnEvent("push",{"body":"x"}).
        CocosJavascriptJavaBridge.evalString("window.ifnEvent && window.ifnEvent(" + JSONObject.quote(name) + "," + data + ")")
    }

    override fun onActivityResumed(activity: Activity) { front = activity }
    /**
     * Clearing only when the paused activity is the recorded one keeps a newer activity that
     * resumed first.
     */
    override fun onActivityPaused(activity: Activity) { if (front === activity) front = null }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
