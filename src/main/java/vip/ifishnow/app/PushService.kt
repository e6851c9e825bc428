/*
 * Handles Firebase Cloud Messaging callbacks. A new token is handed to DeviceRegistrar. Each
 * incoming message with a body is shown as a notification that opens AppActivity, then reported
 * through EventTracker. Both callbacks call ApiClient.initialize first, since the service may run
 * before anything else has set ApiClient up in this process.
 */
package vip.ifishnow.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.cocos.game.AppActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        ApiClient.initialize(applicationContext)
        DeviceRegistrar.INSTANCE.register(token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        ApiClient.initialize(applicationContext)
        Log.i("", "IFNPUSH received notif=" + (msg.notification != null) + " data=" + msg.data.keys)
        val n = msg.notification
        // The title falls back from the notification payload to the data payload, then to a fixed
        // name. A message with no body in either payload is dropped without a notification.
        val title = n?.title ?: msg.data["title"] ?: "iFishNow"
        val body = n?.body ?: msg.data["body"] ?: return
        // A missing url becomes empty and is still passed on in the extras and in the event.
        val url = msg.data["url"].orEmpty()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; creating an already existing channel again on each
        // message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel("ifishnow", getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // each notification gets its own id and request code, so each keeps its own extras
        val id = System.currentTimeMillis().toInt()
        // CLEAR_TOP with SINGLE_TOP brings an existing AppActivity forward instead of stacking a
        // new one. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val pi = PendingIntent.getActivity(
            this, id,
            Intent(this, AppActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("push_title", title)
                .putExtra("push_body", body)
                .putExtra("push_url", url),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(this, "ifishnow")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title).setContentText(body)
            .setAutoCancel(true).setContentIntent(pi).build()
        nm.notify(id, notif)
        // The event is emitted only after the notification is posted, with the same title, body
        // and url.
        EventTracker.emit(
            "push",
            JSONObject().put("title", title).put("body", body).put("url", url)
        )
    }
}
