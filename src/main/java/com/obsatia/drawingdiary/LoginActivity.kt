/*
 * Signs a user in or up with Firebase e-mail and password authentication. Both buttons follow the
 * same path. isFilled checks the two fields first. Then the matching FirebaseAuth call starts, and
 * onAuthComplete handles its result for either button. The e-mail is trimmed, but the password is
 * passed exactly as typed.
 */
package com.obsatia.drawingdiary

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

/**
 * Sign in or sign up with e-mail and password. Success opens MainActivity; an empty field or a
 * failure shows a toast and stays here.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Set in onCreate before the buttons are wired, so the safe calls in the click handlers find
     * it.
     */
    var auth: FirebaseAuth? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        auth = FirebaseAuth.getInstance()

        findViewById<Button>(R.id.email_login_button).setOnClickListener {
            if (isFilled()) {
                auth?.signInWithEmailAndPassword(getEmail(), getPassword())
                    ?.addOnCompleteListener { task -> onAuthComplete(task) }
            }
        }
        findViewById<Button>(R.id.email_signup_button).setOnClickListener {
            if (isFilled()) {
                auth?.createUserWithEmailAndPassword(getEmail(), getPassword())
                    ?.addOnCompleteListener { task -> onAuthComplete(task) }
            }
        }
    }

    private fun getEmail(): String = findViewById<EditText>(R.id.email_edittext).text.toString().trim()

    /**
     * Not trimmed, so leading or trailing spaces stay part of the password.
     */
    private fun getPassword(): String = findViewById<EditText>(R.id.password_edittext).text.toString()

    private fun isFilled(): Boolean {
        // Both fields are read fresh from the views on each click, so a field holding only spaces
        // counts as empty for the e-mail but not for the password.
        if (getEmail().isEmpty() || getPassword().isEmpty()) {
            Toast.makeText(this, getString(R.string.login_empty_field), Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun onAuthComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes this screen, so Back from MainActivity does not return to the
            // login form.
            finish()
        } else {
            // The Firebase error text is shown when the task has an exception with a message;
            // otherwise the generic login_fail string is shown.
            Toast.makeText(this, task.exception?.message ?: getString(R.string.login_fail), Toast.LENGTH_LONG).show()
        }
    }
}
