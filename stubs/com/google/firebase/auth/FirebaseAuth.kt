// Stand-in for Firebase Auth (not served here): an in-memory, process-wide account store with
// anonymous, email/password and Google ID token sign-in, and auth state listeners.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri? = null,
)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val user: FirebaseUser, val password: String?)

    // Keyed "email:<address>" or "google:<sub>".
    private val accounts = HashMap<String, Account>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(newUid(), null, null))

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // There is no minimum password length here; Firebase Auth rejects passwords under six
        // characters as weak.
        if (email.isBlank() || password.isEmpty()) return refuse("Email and password must not be empty.")
        val key = "email:" + email.trim().lowercase()
        val user = synchronized(accounts) {
            if (key in accounts) return refuse("The email address is already in use by another account.")
            FirebaseUser(newUid(), email.trim(), null).also { accounts[key] = Account(it, password) }
        }
        return signIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email.isBlank() || password.isEmpty()) return refuse("Email and password must not be empty.")
        val account = synchronized(accounts) { accounts["email:" + email.trim().lowercase()] }
            ?: return refuse("There is no user with this email address.")
        if (account.password != password) return refuse("The password is wrong.")
        return signIn(account.user)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken
        if (token.isNullOrBlank()) return refuse("The Google ID token is empty.")
        // The token is decoded but not verified, whereas Firebase Auth checks it with Google. A
        // token with no readable sub claim is keyed by the whole token.
        val claims = runCatching {
            val payload = Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            JSONObject(String(payload, Charsets.UTF_8))
        }.getOrNull()
        fun claim(name: String) = claims?.optString(name)?.takeIf { it.isNotEmpty() }
        val key = "google:" + (claim("sub") ?: token)
        val user = synchronized(accounts) {
            accounts.getOrPut(key) { Account(FirebaseUser(newUid(), claim("email"), claim("name")), null) }.user
        }
        return signIn(user)
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        notifyListeners()
        return Tasks.forResult(AuthResult(user))
    }

    private fun notifyListeners() = listeners.forEach { it.onAuthStateChanged(this) }

    /**
     * Fails with a plain Exception; Firebase Auth uses FirebaseAuthException subclasses.
     */
    private fun refuse(message: String): Task<AuthResult> = Tasks.forException(Exception(message))

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
