package app.klucze

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope

/**
 * Accesso a Google Drive sul telefono: Google Play Services fornisce l'account e il token.
 *
 * Lo scopo è `drive.file`: l'app vede solo i file che crea lei.
 */
@TauriPlugin
class DrivePlugin(private val activity: Activity) : Plugin(activity) {

    private val ambito = Scope("https://www.googleapis.com/auth/drive.file")

    /**
     * Chiede a Play Services un token per `drive.file`. Se Google vuole un consenso e
     * [ArgAutorizza.interattivo] è vero apre la finestra di sistema, altrimenti rifiuta
     * con "consenso".
     */
    @Command
    fun autorizza(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgAutorizza::class.java)
        val richiesta = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(ambito))
        if (arg.account.isNotEmpty()) {
            // A blank account name leaves the choice of account to Play Services.
            richiesta.setAccount(Account(arg.account, "com.google"))
        }
        val client = Identity.getAuthorizationClient(activity)
        client.authorize(richiesta.build())
            .addOnSuccessListener { risultato ->
                if (!risultato.hasResolution()) {
                    risolvi(invoke, risultato.accessToken)
                    return@addOnSuccessListener
                }
                val finestra = risultato.pendingIntent
                // With no consent screen to show, or when the caller asked for a silent attempt,
                // this rejects with code "consenso" so the frontend can retry interactively.
                if (!arg.interattivo || finestra == null) {
                    invoke.reject(
                        "Accesso a Google Drive da confermare (permesso): premi «Riprova ora».",
                        "consenso",
                    )
                    return@addOnSuccessListener
                }
                // Apre la finestra di consenso di Google e attende l'esito.
                val attivita = activity as ComponentActivity
                // The key is unique per request, so concurrent authorizations never share a
                // registry entry.
                val chiave = "klucze-drive-${System.nanoTime()}"
                // Declared before assignment so the callback can unregister the very launcher it
                // belongs to. Each launcher is used once and then removed from the registry.
                lateinit var lanciatore: ActivityResultLauncher<IntentSenderRequest>
                lanciatore = attivita.activityResultRegistry.register(
                    chiave,
                    ActivityResultContracts.StartIntentSenderForResult(),
                ) { esito ->
                    lanciatore.unregister()
                    try {
                        val finale = client.getAuthorizationResultFromIntent(esito.data)
                        risolvi(invoke, finale.accessToken)
                    } catch (e: Exception) {
                        // Finestra chiusa o consenso negato.
                        invoke.reject(
                            "Accesso a Google non concesso (permesso): finestra chiusa o consenso negato.",
                            "annullato",
                        )
                    }
                }
                lanciatore.launch(IntentSenderRequest.Builder(finestra.intentSender).build())
            }
            .addOnFailureListener { e ->
                invoke.reject(
                    "Accesso a Google non riuscito: ${e.message ?: "errore di Google Play Services"}",
                    "errore",
                )
            }
    }

    /** Toglie il token indicato dalla cache di Play Services. */
    @Command
    fun dimentica(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgToken::class.java)
        // An empty token resolves at once without calling Play Services.
        if (arg.token.isEmpty()) return invoke.resolve()
        Identity.getAuthorizationClient(activity)
            .clearToken(ClearTokenRequest.builder().setToken(arg.token).build())
            .addOnCompleteListener { invoke.resolve() }
    }

    /** Apre il foglio di condivisione di Android con titolo e testo. */
    @Command
    fun condividi(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgCondividi::class.java)
        val chiaro = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, arg.titolo)
            putExtra(Intent.EXTRA_TEXT, arg.testo)
        }
        activity.startActivity(Intent.createChooser(chiaro, arg.titolo))
        // This resolves as soon as the chooser opens, not after the user picks a target.
        invoke.resolve()
    }

    /** Restituisce il token al frontend, o rifiuta se manca. */
    private fun risolvi(invoke: Invoke, token: String?) {
        // Null and empty tokens are both rejected with code "vuoto".
        if (token.isNullOrEmpty()) {
            invoke.reject("Google non ha dato un token d'accesso: riprova.", "vuoto")
        } else {
            invoke.resolve(JSObject().apply { put("token", token) })
        }
    }
}
