/*
 * Drives LoginActivity under Robolectric. Each case fills the e-mail and password fields, clicks
 * one button and drains the main looper, then checks the started intent, the toast and
 * FirebaseAuth's current user. The sign-up case then starts MainActivity twice: the first start
 * must write the userId record and show the id dialog, and the second must only load the record.
 * resetStandIns runs before each case, so accounts and documents never carry over from one case to
 * the next.
 */
package com.obsatia.drawingdiary

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.obsatia.drawingdiary.model.UserIdDTO
import com.obsatia.drawingdiary.navigation.UserFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before fun setUp() = resetStandIns()

    /**
     * Returns the activity after the click and one idle(), so callbacks posted to the main looper
     * have run; work finishing on other threads is not waited for.
     */
    private fun login(email: String, password: String, button: Int): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_edittext).setText(email)
        login.findViewById<EditText>(R.id.password_edittext).setText(password)
        login.findViewById<Button>(button).performClick()
        idle()
        return login
    }

    /**
     * Job 2: sign-up opens MainActivity; the first start creates userId/{uid} from the e-mail's name
     * and asks for a user id; a later start loads the record.
     */
    @Test
    fun signUpFirstStartThenLaterStart() {
        val login = login("kim@example.com", "secret1", R.id.email_signup_button)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)

        val first = startMain()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("kim", doc("userId", uid).toObject(UserIdDTO::class.java)!!.userId)
        assertTrue(first.supportFragmentManager.findFragmentById(R.id.main_content) is UserFragment)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask.isShowing)
        assertNotNull(ask.findViewById<EditText>(R.id.categoryEditText))

        // Clearing the recorded dialogs makes the null check below prove that the second start
        // showed none, rather than finding the first start's dialog.
        ShadowDialog.reset()
        val later = startMain()
        assertEquals("kim", later.mapUserId[uid])
        assertEquals("kim", later.userId)
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** Job 2 rules: empty fields and a wrong password are refused and stay; the right one signs in. */
    @Test
    fun refusedSignIns() {
        // signUp leaves the new account signed in, so it is signed out to make the sign-ins below
        // start from nobody.
        signUp("kim@example.com")
        FirebaseAuth.getInstance().signOut()

        // An empty password with a filled e-mail is enough to be refused with the empty-field
        // toast.
        val empty = login("kim@example.com", "", R.id.email_login_button)
        assertEquals(empty.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(empty).nextStartedActivity)

        val wrong = login("kim@example.com", "wrong12", R.id.email_login_button)
        assertNull(shadowOf(wrong).nextStartedActivity)
        assertFalse(wrong.isFinishing)
        // The refused attempt leaves currentUser null.
        assertNull(FirebaseAuth.getInstance().currentUser)
        // contains, not equals: only a fragment of the auth error's message is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("password is invalid"))

        val right = login("kim@example.com", "secret1", R.id.email_login_button)
        assertEquals(MainActivity::class.java.name, shadowOf(right).nextStartedActivity.component!!.className)
    }
}
