/*
 * Delivery runs as a chain of callbacks: the receiver's settings are read, then the token, then an
 * HTTP post is sent, each step started from the previous one's listener. So sendMessage returns at
 * once and reports nothing to its caller. Every stop along the way (no receiver, alarm off, no
 * token, no url) ends quietly, and only a network failure is logged. The companion holds one
 * OkHttp client and one Gson, shared by all instances.
 */
package com.obsatia.drawingdiary.util

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.obsatia.drawingdiary.model.AlarmDTO
import com.obsatia.drawingdiary.model.PushDTO
import com.obsatia.drawingdiary.model.TokenDTO
import com.obsatia.drawingdiary.model.UserIdDTO
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Sends an alarm as a push to the receiver's stored token ("pushtokens/<uid>"), unless the
 * receiver turned that alarm kind off in the "userId/<uid>" record.
 */
class FcmPush {

    companion object {
        private const val TAG = "FcmPush"

        /**
         * The FCM send endpoint and server key. MainActivity sets them from the string resources
         * fcm_send_url and fcm_server_key; until then no push is posted.
         */
        var url: String? = null
        var serverKey: String? = null

        /**
         * Parsed once and used as the type of every request body.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * One shared client reuses its connection pool and threads for all sends.
         */
        private val okHttpClient = OkHttpClient()
        private val gson = Gson()
    }

    fun sendMessage(alarmDTO: AlarmDTO, title: String) {
        // An alarm without a receiver is dropped before any read.
        val destinationUid = alarmDTO.destinationUid ?: return
        val firestore = FirebaseFirestore.getInstance()
        // A failed read is treated like a missing record, so alarms stay on.
        firestore.collection("userId").document(destinationUid).get().addOnCompleteListener { task ->
            // A missing record keeps the defaults: alarms on.
            val userIdDTO = (if (task.isSuccessful) task.result?.toObject(UserIdDTO::class.java) else null) ?: UserIdDTO()
            // Keys as SettingActivity writes them; a missing key falls back to boolAlarm.
            val strType = when (alarmDTO.kind) {
                // Kind 4 and any value not listed get no key, so only the general boolAlarm
                // decides them.
                0 -> "favorite"
                1 -> "comment"
                2 -> "follow"
                3 -> "post"
                5 -> "chat"
                else -> null
            }
            // For example, kind 1 with boolAlarmTypes["comment"] false stops here even when
            // boolAlarm is true; with no "comment" key, boolAlarm decides.
            val isAlarmOn = strType?.let { userIdDTO.boolAlarmTypes[it] } ?: userIdDTO.boolAlarm
            if (!isAlarmOn) return@addOnCompleteListener

            firestore.collection("pushtokens").document(destinationUid).get().addOnCompleteListener { tokenTask ->
                val token = (if (tokenTask.isSuccessful) tokenTask.result?.toObject(TokenDTO::class.java) else null)?.pushtoken
                // url is read from the companion at this point, so a url set after sendMessage was
                // called is still used.
                if (token.isNullOrEmpty() || url == null) return@addOnCompleteListener

                val pushDTO = PushDTO()
                pushDTO.to = token
                // With ?., the title and body stay unset when PushDTO has no notification or data
                // object.
                pushDTO.notification?.title = title
                pushDTO.notification?.body = alarmDTO.message
                pushDTO.data?.title = title
                pushDTO.data?.body = alarmDTO.message
                pushDTO.data?.kind = alarmDTO.kind
                pushDTO.data?.docId = alarmDTO.docId

                // The body is the Gson JSON of pushDTO, and serverKey goes into the Authorization
                // header after "key=".
                val request = Request.Builder()
                    .url(url!!)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "key=" + serverKey)
                    .post(gson.toJson(pushDTO).toRequestBody(JSON))
                    .build()
                // enqueue runs the post on OkHttp's own thread.
                okHttpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.w(TAG, "push failed", e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        Log.d(TAG, "push sent: " + response.code)
                        // Closing the response releases its connection for reuse; the body is
                        // never read.
                        response.close()
                    }
                })
            }
        }
    }
}
