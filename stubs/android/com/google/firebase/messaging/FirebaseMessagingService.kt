// Stand-in for Firebase Cloud Messaging's service base class (firebase-messaging is not served
// here). The push host, here the tests and the start, calls these as FCM would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) = Unit

    open fun onMessageReceived(message: RemoteMessage) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
