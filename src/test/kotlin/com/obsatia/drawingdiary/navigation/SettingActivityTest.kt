/*
 * Tests SettingActivity's five alarm switches against the boolAlarmTypes map in a user's userId
 * record. keys pairs each map key with its switch id, so switches() and stored() both give maps
 * with the same keys that compare directly. Each activity is built with setup(), and the stored
 * choices are read back only after pause, stop and destroy, because saving happens when the screen
 * is left.
 */
package com.obsatia.drawingdiary.navigation

import android.content.Intent
import android.widget.Switch
import com.obsatia.drawingdiary.R
import com.obsatia.drawingdiary.db
import com.obsatia.drawingdiary.doc
import com.obsatia.drawingdiary.idle
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.resetStandIns
import com.obsatia.drawingdiary.startMain
import com.obsatia.drawingdiary.user
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @Before fun setUp() = resetStandIns()

    /**
     * The five alarm kinds. Every expected map below must use exactly these keys.
     */
    private val keys = mapOf("favorite" to R.id.sw_alarm_favorite, "follow" to R.id.sw_alarm_follow,
        "chat" to R.id.sw_alarm_chat, "comment" to R.id.sw_alarm_comment, "post" to R.id.sw_alarm_post)

    private fun record(uid: String, boolAlarm: Boolean, types: Map<String, Boolean>) {
        // idle() lets the record be written before the activity that reads it opens.
        db().collection("userId").document(uid).set(UserIdDTO(userId = "me", uid = uid, boolAlarm = boolAlarm, boolAlarmTypes = types.toMutableMap()))
        idle()
    }

    /**
     * Builds the activity from the given intent, runs it to resumed, and idles so its read of the
     * record finishes.
     */
    private fun open(intent: Intent): ActivityController<SettingActivity> =
        Robolectric.buildActivity(SettingActivity::class.java, intent).setup().also { idle() }

    private fun ActivityController<SettingActivity>.switches() = keys.mapValues { get().findViewById<Switch>(it.value).isChecked }

    /**
     * !! fails the test if the record is missing.
     */
    private fun stored(uid: String) = doc("userId", uid).toObject(UserIdDTO::class.java)!!.boolAlarmTypes

    /** Job 22: opened from the main menu, the switches show the stored choices; a change is saved on leaving. */
    @Test
    fun switchesShowAndSaveTheChoices() {
        val me = user("me")
        val main = startMain()
        record(me, true, mapOf("chat" to false))
        shadowOf(main).clickMenuItem(R.id.action_setting)
        // Reuses the intent the menu item started, so the activity gets the same extras the app
        // passes.
        val settings = open(shadowOf(main).nextStartedActivity)
        // Only chat was stored, as false. The other four show true because the general boolAlarm
        // flag is true.
        assertEquals(mapOf("favorite" to true, "follow" to true, "chat" to false, "comment" to true, "post" to true), settings.switches())

        // The click turns post off.
        settings.get().findViewById<Switch>(R.id.sw_alarm_post).performClick()
        // Leaving the screen saves the choices; idle() lets that write finish.
        settings.pause().stop().destroy()
        idle()
        assertEquals(mapOf("favorite" to true, "follow" to true, "chat" to false, "comment" to true, "post" to false), stored(me))
    }

    /** A type never chosen falls back to the general alarm flag, and that value is stored on leaving. */
    @Test
    fun missingChoicesFallBackToTheGeneralFlag() {
        val me = user("me")
        record(me, false, mapOf("comment" to true))
        // currentUserUid tells the activity whose record to read.
        val settings = open(Intent().putExtra("currentUserUid", me))
        // With boolAlarm false, every kind without a stored choice shows off; comment keeps its
        // stored true.
        assertEquals(mapOf("favorite" to false, "follow" to false, "chat" to false, "comment" to true, "post" to false), settings.switches())
        settings.pause().stop().destroy()
        idle()
        // The missing kinds are written out with the values shown, so the record now has all five
        // keys.
        assertEquals(mapOf("favorite" to false, "follow" to false, "chat" to false, "comment" to true, "post" to false), stored(me))
    }
}
