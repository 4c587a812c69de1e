// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth): e-mail and password accounts
// held in memory for this process. Results complete on the main thread after the call returns.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.obsatia.stubs.MainThread
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = HashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /**
     * An empty email or password is not rejected up front here; the real method throws
     * IllegalArgumentException before any task is made. Here the call fails later, through the
     * task.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = answer {
        // Only plain FirebaseAuthException is thrown here. The real library throws subclasses
        // (FirebaseAuthInvalidUserException, FirebaseAuthInvalidCredentialsException,
        // FirebaseAuthWeakPasswordException, FirebaseAuthUserCollisionException), so catch blocks
        // for those never run against this stub.
        val account = synchronized(accounts) { accounts[email.trim().lowercase()] }
            ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted.")
        if (account.password != password)
            throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.")
        account.user
    }

    /** Creates the account and signs it in, as Firebase does. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = answer {
        val key = email.trim().lowercase()
        if (!EMAIL.matches(key)) throw FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        if (password.length < 6) throw FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")
        synchronized(accounts) {
            if (accounts.containsKey(key)) throw FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email.trim())
            accounts[key] = Account(user, password)
            user
        }
    }

    fun signOut() {
        currentUser = null
    }

    /** The result is worked out on the main thread after the call returns; success signs the user in. */
    private fun answer(block: () -> FirebaseUser): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        MainThread.post {
            try {
                val user = block()
                currentUser = user
                source.setResult(AuthResult(user))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    companion object {
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** For tests only: signs out and forgets every account. */
        @JvmStatic
        fun resetForTests() {
            synchronized(instance.accounts) { instance.accounts.clear() }
            instance.currentUser = null
        }
    }
}
