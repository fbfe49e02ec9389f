/*
 * L'avvio di klucze sotto Robolectric, che fa da Android: apre MainActivity come il launcher, dice
 * cosa mostra, poi fa la parte di Tauri per ogni riga dello standard input e stampa le risposte:
 *   <plugin> <comando> [json]   un comando di un plug-in (autofill, biometria, drive)
 *   ipc <testo>                 window.ipc.postMessage(testo) dalla pagina
 *   impronta / annulla          un dito giusto sul sensore / "Usa la password"
 *   consenso / chiudi           la schermata di consenso di Google concede / viene chiusa
 * JUnitCore lo esegue (README); Surefire non lo prende.
 */
package app.klucze

import android.app.Activity
import android.view.WindowManager
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import keystore.Portachiavi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class Avvio {
    @Test
    fun esegui() {
        ShadowLog.stream = System.out
        Portachiavi.installa()
        val attivita = avvia()
        // Il telefono ha un sensore d'impronte con un'impronta registrata.
        sensore(attivita)
        val webView = webView(attivita)
        // Il motore del web view comincia a caricare la pagina.
        shadowOf(webView).webViewClient.onPageStarted(webView, webView.url, null)
        println("pagina ${webView.url}, web view ${webView.id}")
        println("FLAG_SECURE ${attivita.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
        println("autofill finestra ${attivita.window.decorView.importantForAutofill}, web view ${webView.importantForAutofill}")

        val plugin = HashMap<String, Any>()
        for (riga in generateSequence(::readLine)) {
            val (parola, resto) = (riga.trim().split(" ", limit = 2) + "").take(2)
            when (parola) {
                "" -> {}
                "ipc" -> (shadowOf(webView).getJavascriptInterface("ipc") as Ipc).postMessage(resto)
                "impronta" -> dito()
                "annulla" -> usaLaPassword()
                "consenso", "chiudi" -> consenso(attivita, parola == "consenso")
                else -> {
                    val (comando, json) = (resto.split(" ", limit = 2) + "{}").take(2)
                    val istanza = plugin.getOrPut(parola) {
                        Class.forName("app.klucze.${parola.replaceFirstChar { it.uppercase() }}Plugin")
                            .getConstructor(Activity::class.java).newInstance(attivita)
                    }
                    val metodo = istanza.javaClass.getMethod(comando, Invoke::class.java)
                    check(metodo.isAnnotationPresent(Command::class.java)) { "$comando non è un comando" }
                    metodo.invoke(istanza, Invoke(json) { println(it) })
                }
            }
            ShadowLooper.idleMainLooper()
        }
    }
}
