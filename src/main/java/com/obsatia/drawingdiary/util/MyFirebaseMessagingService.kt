/*
 * Turns each incoming push message into a single app notification that opens MainActivity, and
 * keeps the signed-in user's push token in Firestore. onMessageReceived gathers the body, an
 * optional image URL, docId and kind from the notification and data payloads, then passes them to
 * sendNotification. sendNotification packs docId and kind into the launch intent, makes sure the
 * channel exists on Android O and later, picks a picture or text style, and posts the notification
 * under a fixed id. The style field is shared between calls and is set on each call before it is
 * read.
 */
package com.obsatia.drawingdiary.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obsatia.drawingdiary.MainActivity
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.TokenDTO

import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object{
        private const val TAG = "MyFirebaseMsgService"
    }

    /**
     * A new token replaces the signed-in user's entry in pushtokens, as MainActivity stores it.
     */
    override fun onNewToken(token: String) {
        // If nobody is signed in, the method returns and the new token is not written anywhere.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        FirebaseFirestore.getInstance().collection("pushtokens").document(uid).set(TokenDTO(token, uid))
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        Log.d(TAG, "Notification Message Body: ${remoteMessage.notification!!.body}")
        // This starts as the notification payload's body; a data payload "body" replaces it below.
        var body = remoteMessage.notification!!.body
        // The image Uri is turned into a java.net.URL so that sendNotification can download it;
        // null leads to the text style instead.
        val urlImg = if(remoteMessage.notification!!.imageUrl != null){
            URL(remoteMessage.notification!!.imageUrl.toString())
        }else{
            null
        }

        // The data value takes precedence even when the notification payload already has a body.
        if(remoteMessage.data.containsKey("body")){
            body = remoteMessage.data["body"]
        }

        val docId = if(remoteMessage.data.containsKey("docId")){
            remoteMessage.data["docId"]
        }else{
            null
        }

        // kind is still a string here; sendNotification converts it to an Int extra.
        var kind =  if(remoteMessage.data.containsKey("kind")){
            remoteMessage.data["kind"]
        }else{
            null
        }

        // Without a document id the kind falls back to "5"
        if(remoteMessage.data.containsKey("kind") && docId.isNullOrEmpty()){
            kind = "5"
        }

        sendNotification(body, urlImg, docId, kind)
    }
    /**
     * This is reassigned by both branches in sendNotification before setStyle reads it, so it is
     * always set before use.
     */
    lateinit var style: NotificationCompat.Style
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String?, urlImg: URL?, docId: String?, kind : String?) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // docId is stored even when null, but the "kind" extra is left out when kind is null; for
        // example, data kind "3" becomes Int extra 3.
        val bundle = Bundle().apply {
            putString("docId", docId)
            kind?.toInt()?.let { putInt("kind", it) }
        }

        intent.putExtras(bundle)

        // Request code 0 is shared by every message: FLAG_UPDATE_CURRENT gives it the latest
        // message's extras, and FLAG_ONE_SHOT lets the intent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        // This id must match the one given to the builder below; creating a channel whose id
        // already exists keeps its importance, so repeating this on every message has no further
        // effect.
        val channelId = "$packageName-remote-noti"

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val channel = NotificationChannel(
                channelId,
                "remote-noti",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "App remote notification channel"
                setShowBadge(true)
                enableVibration(true)
            }

            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }

        if(urlImg == null){
            style = NotificationCompat.BigTextStyle()
                .bigText(messageBody)
        }else{
            // The image is downloaded and decoded inside this call, and use closes the stream once
            // decoding is done.
            val connection = urlImg.openConnection()
            val icon = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
            style = NotificationCompat.BigPictureStyle()
                .bigPicture(icon)
        }

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Before Android O the channel id is ignored and the priority, sound and vibration set
        // here apply; from O on, the channel's importance governs.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(messageBody)
            .setStyle(style)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setVibrate(longArrayOf(500L,500L))
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The id is fixed, so each new message replaces the notification already shown instead of
        // adding another one.
        notificationManager.notify(101 /* ID of notification */, notificationBuilder.build())
    }
}
