package app.klucze

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.biometrics.IBiometricServiceReceiver
import android.view.View
import android.view.ViewGroup
import app.tauri.plugin.Invoke
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** MainActivity avviata come la apre Android. */
fun avvia(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** La vista che l'activity mostra. */
fun contenuto(attivita: Activity): View = attivita.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/** Il web view che TauriActivity mostra. */
fun webView(attivita: Activity) = contenuto(attivita) as RustWebView

/** Chiama un comando come fa Tauri; la lista raccoglie le risposte, anche quelle che arrivano dopo. */
fun chiama(comando: (Invoke) -> Unit, json: String = "{}"): MutableList<String> {
    val risposte = mutableListOf<String>()
    comando(Invoke(json) { risposte += it })
    ShadowLooper.idleMainLooper()
    return risposte
}

/** Il sensore d'impronte del telefono, con un'impronta registrata. */
fun sensore(attivita: Activity): ShadowBiometricManager =
    Shadow.extract<ShadowBiometricManager>(attivita.getSystemService(BiometricManager::class.java)).apply { setCanAuthenticate(true) }

/** Il sensore d'impronte muove il prompt aperto: un dito, "Usa la password", un errore. */
fun prompt(azione: IBiometricServiceReceiver.() -> Unit) {
    ReflectionHelpers.getField<IBiometricServiceReceiver>(ShadowBiometricPrompt.getCurrentPrompt(),
        "mBiometricServiceReceiver").azione()
    ShadowLooper.idleMainLooper()
}

fun dito() = prompt { onAuthenticationSucceeded(BiometricManager.Authenticators.BIOMETRIC_STRONG) }

fun usaLaPassword() = prompt { onDialogDismissed(BiometricPrompt.DISMISSED_REASON_NEGATIVE) }

/** La schermata di consenso di Google, aperta da autorizza, concede o viene chiusa. */
fun consenso(attivita: MainActivity, concede: Boolean) {
    val richiesta = shadowOf(attivita).lastIntentSenderRequest
    richiesta.send()
    val schermata = shadowOf(attivita).nextStartedActivity
    attivita.activityResultRegistry.dispatchResult(richiesta.requestCode,
        if (concede) Activity.RESULT_OK else Activity.RESULT_CANCELED, schermata.takeIf { concede })
    ShadowLooper.idleMainLooper()
}
