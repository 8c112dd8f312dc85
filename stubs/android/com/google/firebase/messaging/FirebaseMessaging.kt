// Stand-in for Firebase Cloud Messaging's token source: the push service is not rebuilt, so this
// device's token is made on the device, once per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Here the token is new in each process, while FCM's token survives restarts.
     */
    val token: Task<String> get() = Tasks.forResult(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()
        private val deviceToken = "device-${UUID.randomUUID()}"

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
