/*
 * Collects credentials, calls the view model's sign-in methods, and then reacts to the view
 * model's navigation event rather than to the auth state itself. Form fields live in saveable
 * local state, so they survive configuration changes; loading and error come from vm.authState.
 * The Google path runs in a coroutine tied to this composition. It fetches a credential through
 * Credential Manager, extracts the ID token and passes it to the view model. Every sign-in action
 * clears the local Google error first, so an old message does not sit next to a new attempt.
 */
package com.valrarix.tikboost.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.valrarix.tikboost.R
import com.valrarix.tikboost.ui.components.GradientButton
import com.valrarix.tikboost.ui.theme.tikPink
import com.valrarix.tikboost.viewmodel.TikBoostViewModel
import kotlinx.coroutines.launch

/**
 * Sign in or register with email, continue as guest or with Google. [onSignedIn] runs each time
 * the view model's navigateToHome fires.
 */
@Composable
fun AuthScreen(onSignedIn: () -> Unit, vm: TikBoostViewModel = hiltViewModel()) {
    val authState by vm.authState.collectAsStateWithLifecycle()
    // Besides the titles, this flag decides which view model call the main button makes and
    // whether the name field is required.
    var isRegister by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Credential Manager failures happen before the view model is called, so they live here.
    var googleError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy reflects only the view model's loading flag. This screen sets no loading state of its
    // own.
    val busy = authState.isLoading

    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves. Recompositions do not restart it.
    LaunchedEffect(Unit) { vm.navigateToHome.collect { onSignedIn() } }

    /** Asks Credential Manager (with the Activity context) for a Google ID token, then signs in. */
    fun signInWithGoogle() = scope.launch {
        googleError = null
        try {
            // setFilterByAuthorizedAccounts(false) offers any Google account on the device, not
            // only accounts that signed in to this app before.
            val option = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(context.getString(R.string.default_web_client_id))
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            // Suspends while the system account picker is shown. A user cancelling the picker
            // arrives as a subclass of GetCredentialException, so it also ends up in googleError.
            val result = CredentialManager.create(context).getCredential(context, request)
            // createFrom reads the credential's data Bundle. Data that is not a Google ID token
            // throws GoogleIdTokenParsingException, which is caught below.
            vm.signInWithGoogle(GoogleIdTokenCredential.createFrom(result.credential.data).idToken)
        } catch (e: GetCredentialException) {
            // Uses a fixed text when the exception carries no message.
            googleError = e.message ?: "Google sign-in failed"
        } catch (e: GoogleIdTokenParsingException) {
            googleError = e.message ?: "Google sign-in failed"
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // ── Header ──────────────────────────────────────
        Surface(shape = RoundedCornerShape(16.dp), color = tikPink.copy(alpha = 0.12f)) {
            Icon(Icons.Outlined.RocketLaunch, null, Modifier.padding(16.dp).size(40.dp), tint = tikPink)
        }
        Text(
            if (isRegister) "Create your account" else "Welcome back",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            "Earn coins with tasks and boost your TikTok account",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // ── Form ────────────────────────────────────────
        if (isRegister) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
        }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            shape = RoundedCornerShape(12.dp)
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RoundedCornerShape(12.dp)
        )

        // The local Google error wins, since it is newer than any view model error it replaced.
        (googleError ?: authState.error)?.let {
            // At most one message shows. While googleError is set, a view model error is hidden
            // until a new attempt clears googleError.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.error.copy(alpha = 0.1f)
            ) {
                Text(
                    it,
                    modifier = Modifier.fillMaxWidth().padding(10.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // The spinner appears under the form while loading, but the fields stay editable.
        if (busy) CircularProgressIndicator(color = tikPink)

        // Enabling needs a non-blank email, a non-empty password and, in register mode, a
        // non-blank name. For example, a password of three spaces is accepted, while an email of
        // spaces is not.
        GradientButton(
            if (isRegister) "Create Account" else "Sign In",
            {
                googleError = null
                // Email and name are trimmed before submitting, but the password is passed exactly
                // as typed, so leading or trailing spaces count.
                if (isRegister) vm.registerWithEmail(email.trim(), password, name.trim())
                else vm.signInWithEmail(email.trim(), password)
            },
            Modifier.fillMaxWidth(),
            !busy && email.isNotBlank() && password.isNotEmpty() && (!isRegister || name.isNotBlank())
        )

        // ── Mode toggle ─────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (isRegister) "Already have an account?" else "Don't have an account?",
                style = MaterialTheme.typography.bodyMedium
            )
            // Switching mode keeps the typed email and password. The name is also kept, just
            // hidden in sign-in mode.
            TextButton(onClick = { isRegister = !isRegister }) {
                Text(if (isRegister) "Sign In" else "Register", color = tikPink)
            }
        }

        // ── Other ways in ───────────────────────────────
        OutlinedButton(
            onClick = { googleError = null; vm.signInAnonymously() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(12.dp)
        ) { Text("Continue as Guest") }
        // The Google error is cleared inside signInWithGoogle rather than here, as the first step
        // of the coroutine.
        OutlinedButton(
            onClick = { signInWithGoogle() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            shape = RoundedCornerShape(12.dp)
        ) { Text("Continue with Google") }
    }
}
