/*
 * Shows five alarm switches for one user, loads that user's record from the Firestore "userId"
 * collection, and writes it back when the screen is destroyed. onCreate reads the uid from the
 * intent and starts an asynchronous load, then attaches the switch listeners. When the load
 * finishes, the callback sets each switch and fills any missing alarm type from the general
 * boolAlarm flag. The listeners only edit the in-memory userIdDTO map, so nothing reaches
 * Firestore until onDestroy saves the whole object.
 */
package com.obsatia.drawingdiary.navigation

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.model.UserIdDTO
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : AppCompatActivity(){
    var firestore: FirebaseFirestore? = null
    var currentUserUid : String? = null
    // Stays null until the load succeeds, so switch changes made before then are not recorded.
    var userIdDTO : UserIdDTO? = null

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        onLoadFirebase()
        onLoadBtnSetting()
    }

    private fun onLoadBtnSetting(){
        // Setting isChecked in the load callback also fires these listeners, which put back the
        // same value, so the map and the switches stay in step.
        sw_alarm_favorite.setOnCheckedChangeListener { _, isChecked ->
            userIdDTO?.boolAlarmTypes?.put("favorite", isChecked)
        }
        sw_alarm_follow.setOnCheckedChangeListener { _, isChecked ->
            userIdDTO?.boolAlarmTypes?.put("follow", isChecked)
        }
        sw_alarm_chat.setOnCheckedChangeListener { _, isChecked ->
            userIdDTO?.boolAlarmTypes?.put("chat", isChecked)
        }
        sw_alarm_comment.setOnCheckedChangeListener { _, isChecked ->
            userIdDTO?.boolAlarmTypes?.put("comment", isChecked)
        }
        sw_alarm_post.setOnCheckedChangeListener { _, isChecked ->
            userIdDTO?.boolAlarmTypes?.put("post", isChecked)
        }
    }

    override fun onDestroy() {
        // Saves only when a record was loaded; set replaces the stored document with this object's
        // fields, including entries filled in from boolAlarm.
        if(firestore != null && currentUserUid != null && userIdDTO != null){
            firestore!!.collection("userId").document(currentUserUid!!).set(userIdDTO!!)
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's Up arrow behaves like the back button, which leads to onDestroy and
            // the save.
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return false
    }

    private fun onLoadFirebase(){
        // The uid is force-unwrapped on the next line, so the intent must carry "currentUserUid".
        currentUserUid = intent.getStringExtra("currentUserUid")
        firestore = FirebaseFirestore.getInstance()
        firestore!!.collection("userId").document(currentUserUid!!).get().addOnCompleteListener{ task ->
            if(task.isSuccessful){
                // The code below force-unwraps the result, so it needs the document to exist and
                // map to UserIdDTO.
                userIdDTO = task.result?.toObject(UserIdDTO::class.java)
                // Missing alarm types fall back to the general alarm setting
                if(userIdDTO!!.boolAlarmTypes.containsKey("favorite")){
                    sw_alarm_favorite.isChecked = userIdDTO!!.boolAlarmTypes["favorite"]!!
                } else {
                    // For example, if boolAlarm is true and the map has no "favorite" entry, the
                    // map gains favorite=true and the switch shows on, even if the user never
                    // touches it.
                    userIdDTO!!.boolAlarmTypes.put("favorite", userIdDTO!!.boolAlarm)
                    sw_alarm_favorite.isChecked = userIdDTO!!.boolAlarm
                }

                if(userIdDTO!!.boolAlarmTypes.containsKey("chat")){
                    sw_alarm_chat.isChecked = userIdDTO!!.boolAlarmTypes["chat"]!!
                } else {
                    userIdDTO!!.boolAlarmTypes.put("chat", userIdDTO!!.boolAlarm)
                    sw_alarm_chat.isChecked = userIdDTO!!.boolAlarm
                }

                if(userIdDTO!!.boolAlarmTypes.containsKey("post")){
                    sw_alarm_post.isChecked = userIdDTO!!.boolAlarmTypes["post"]!!
                } else {
                    userIdDTO!!.boolAlarmTypes.put("post", userIdDTO!!.boolAlarm)
                    sw_alarm_post.isChecked = userIdDTO!!.boolAlarm
                }

                if(userIdDTO!!.boolAlarmTypes.containsKey("comment")){
                    sw_alarm_comment.isChecked = userIdDTO!!.boolAlarmTypes["comment"]!!
                } else {
                    userIdDTO!!.boolAlarmTypes.put("comment", userIdDTO!!.boolAlarm)
                    sw_alarm_comment.isChecked = userIdDTO!!.boolAlarm
                }

                if(userIdDTO!!.boolAlarmTypes.containsKey("follow")){
                    sw_alarm_follow.isChecked = userIdDTO!!.boolAlarmTypes["follow"]!!
                } else {
                    userIdDTO!!.boolAlarmTypes.put("follow", userIdDTO!!.boolAlarm)
                    sw_alarm_follow.isChecked = userIdDTO!!.boolAlarm
                }
            }
        }
    }

}
