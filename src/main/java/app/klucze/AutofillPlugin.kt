package app.klucze

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.autofill.AutofillManager

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

/**
 * Plugin Tauri con i comandi del ponte autofill. Passa il Bunch aperto al
 * servizio per il riempimento automatico.
 */
@TauriPlugin
class AutofillPlugin(private val activity: Activity) : Plugin(activity) {

    /** Tiene le voci con password e le passa al servizio in memoria. */
    @Command
    fun carica(invoke: Invoke) {
        val args = invoke.parseArgs(ArgCarica::class.java)
        // Entries with an empty password are dropped. Host is lowercased here because the picker's
        // search lowercases the key but not the host.
        Cassetto.voci = args.voci.filter {
            it.password.isNotEmpty()
        }.map {
            VoceAutofill(it.nome, it.utente, it.password, it.host.lowercase())
        }
        Cassetto.scade = args.scade
        Cassetto.aperto = true
        invoke.resolve(JSObject())
    }

    /** Rinnova la scadenza, se il cassetto è aperto. */
    @Command
    fun proroga(invoke: Invoke) {
        // Ignored while the drawer is closed, so a late extension cannot prolong an emptied
        // drawer.
        if (Cassetto.aperto) Cassetto.scade = invoke.parseArgs(ArgProroga::class.java).scade
        invoke.resolve(JSObject())
    }

    /** Svuota il cassetto. */
    @Command
    fun svuota(invoke: Invoke) {
        Cassetto.svuota()
        invoke.resolve(JSObject())
    }

    /** Se l'autofill è disponibile e se il servizio di klucze è attivo. */
    @Command
    fun stato(invoke: Invoke) {
        val disponibile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        // Checked only from API 26 (O), where AutofillManager exists. A null manager counts as not
        // active.
        val attivo = disponibile && activity.getSystemService(AutofillManager::class.java)
            ?.hasEnabledAutofillServices() == true
        invoke.resolve(JSObject().put("disponibile", disponibile).put("attivo", attivo))
    }

    /** Apre la schermata di sistema per scegliere klucze come servizio autofill. */
    @Command
    fun attiva(invoke: Invoke) {
        // Below API 26 the command rejects with code "assente" and opens nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            invoke.reject("Serve Android 8 o più recente.", "assente"); return
        }
        try {
            activity.startActivity(
                Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
                    .setData(Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: Exception) {
            // If the autofill service picker cannot be started, the general settings screen opens
            // instead.
            activity.startActivity(Intent(Settings.ACTION_SETTINGS))
        }
        invoke.resolve(JSObject())
    }

    /** Restituisce e svuota le coppie da salvare raccolte dal servizio. */
    @Command
    fun daSalvare(invoke: Invoke) {
        val voci = JSArray()
        // Copy and clear happen inside one lock on the list, so no pair is returned twice by
        // consecutive calls.
        synchronized(Cassetto.daSalvare) {
            Cassetto.daSalvare.forEach {
                voci.put(JSObject().put("dominio", it.dominio).put("pacchetto", it.pacchetto)
                    .put("utente", it.utente).put("password", it.password))
            }
            Cassetto.daSalvare.clear()
        }
        invoke.resolve(JSObject().put("voci", voci))
    }
}
