package app.klucze

import app.tauri.plugin.Invoke
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** MainActivity avviata come la apre Android. */
fun avvia(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Chiama un comando come fa Tauri; la lista raccoglie le risposte, anche quelle che arrivano dopo. */
fun chiama(comando: (Invoke) -> Unit, json: String = "{}"): MutableList<String> {
    val risposte = mutableListOf<String>()
    comando(Invoke(json) { risposte += it })
    ShadowLooper.idleMainLooper()
    return risposte
}
