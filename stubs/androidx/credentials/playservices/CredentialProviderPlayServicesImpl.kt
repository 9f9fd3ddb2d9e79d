// Stand-in for Google Play services' credential provider (not served here): answers a
// get-credential request with a Google ID token credential for the device's first Google account.
// The ID token is an unsigned JWT whose payload carries "sub", "email" and "name".
package androidx.credentials.playservices

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.Executor
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {
    /**
     * Always true here; the Play services provider reports true only when a suitable Google Play
     * services is installed.
     */
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // The request and cancellation signal are ignored and no account picker is shown. The
        // first Google account is used, and its token is unsigned (alg none), unlike Google's
        // signed ID tokens.
        val email = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name
        executor.execute {
            if (email == null) {
                callback.onError(NoCredentialException("No Google account on this device"))
                return@execute
            }
            val name = email.substringBefore('@')
            val credential = GoogleIdTokenCredential.Builder()
                .setId(email)
                .setIdToken(idToken(email, name))
                .setDisplayName(name)
                .build()
            callback.onResult(GetCredentialResponse(credential))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Creating credentials is not supported")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun idToken(email: String, name: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())
        val sub = BigInteger(1, digest).toString().take(21)
        fun part(json: JSONObject) =
            Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val header = part(JSONObject().put("alg", "none").put("typ", "JWT"))
        val payload = part(JSONObject().put("sub", sub).put("email", email).put("name", name))
        return "$header.$payload."
    }
}
