/*
 * Finds the login fields of the window being autofilled and answers the system's fill and save
 * requests from the in-memory Cassetto. Both onFillRequest and onSaveRequest start with
 * trovaCampi, which walks every window's view tree. It returns the password and username
 * AutofillIds, the web domain or app package, and the values typed into those fields. While
 * Cassetto.valido() is false, fill responses are gated behind an IntentSender that opens
 * AutofillScegliActivity; otherwise matching entries of Cassetto.voci become datasets. Submitted
 * passwords are queued in the shared Cassetto.daSalvare list under a lock on that list.
 */
package app.klucze

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.service.autofill.FillRequest
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import android.widget.Toast
import java.util.Locale

/**
 * Il servizio di autofill di sistema di klucze.
 *
 * onFillRequest: legge la struttura della finestra che l'utente sta compilando, cerca i campi
 *   credenziali (utente/password) e offre un dataset per ogni login del Cassetto che corrisponde a
 *   quel dominio/app, più una voce "scegli un login…"; se il Cassetto è bloccato l'intera risposta
 *   chiede di aprire il Bunch.
 * Riconoscere i campi è il pezzo fiddly: preferiamo i suggerimenti espliciti (autofillHints) e gli
 *   id/hint, con euristiche sul tipo di input come rete di sicurezza.
 *
 * Salvataggio (onSaveRequest): quando si invia un form con una password, il login finisce nella
 *   lista in memoria Cassetto.daSalvare, che l'app completa quando il Bunch è aperto.
 */
class KluczeAutofillService : AutofillService() {

    /**
     * Answers with a null response (nothing to offer) when there is no structure, when the window
     * belongs to this package, or when neither field was found; otherwise it sends one
     * FillResponse.
     */
    override fun onFillRequest(
        request: FillRequest,
        cancellationSignal: CancellationSignal,
        callback: FillCallback,
    ) {
        // Only the last fill context of the request is inspected.
        val structure = request.fillContexts.lastOrNull()?.structure
        if (structure == null) {
            callback.onSuccess(null)
            return
        }
        val campi = trovaCampi(structure)

        // Non riempiamo i campi dentro klucze stesso.
        if (campi.pacchetto == packageName) {
            callback.onSuccess(null)
            return
        }

        // Holds only the ids that were found, so it has zero, one or two entries; with zero there
        // is nothing to fill.
        val idRisposta = listOfNotNull(campi.utente, campi.password).toTypedArray()
        if (idRisposta.isEmpty()) {
            callback.onSuccess(null)
            return
        }

        val response = FillResponse.Builder()
        if (!Cassetto.valido()) {
            // Bloccato: l'intera risposta richiede l'autenticazione, che apre il Bunch.
            val mittente = intentoScelta(this, campi, 1)
            val testoIt: String
            val testoEn: String
            if (minore(this)) {
                testoIt = ""
                testoEn = ""
            } else {
                testoIt = "klucze — apri il Bunch"
                testoEn = "klucze — open the Bunch"
            }
            // The framework shows this single row for the fields in idRisposta, and tapping it
            // fires mittente instead of filling anything.
            response.setAuthentication(idRisposta, mittente, vista(this, testo(this, testoIt, testoEn)))
        } else {
            // Al massimo 5 login che corrispondono al dominio/app della finestra.
            val proposte = Cassetto.voci
                .filter { corrisponde(it, campi.dominio, campi.pacchetto) }
                .take(5)
            for (v in proposte) {
                response.addDataset(
                    dataset(this, v, campi),
                )
            }
            // "Scegli un login…": apre la scelta del login tramite IntentSender.
            val apri = Dataset.Builder(
                vista(
                    this,
                    testo(
                        this,
                        nome(this) + " — scegli un login…",
                        nome(this) + " — choose a login…",
                    ),
                ),
            )
            // Il dataset copre tutti i campi senza assegnare loro un valore.
            for (id in idRisposta) {
                apri.setValue(id, null)
            }
            // Tapping the chooser row fires the IntentSender built with request code 2 instead of
            // filling values directly.
            apri.setAuthentication(intentoScelta(this, campi, 2))
            response.addDataset(apri.build())
        }
        // Dice al framework quali campi è interessato a salvare (password = required; utente = optional).
        if (campi.password != null) {
            // With both fields, the type is PASSWORD or USERNAME and the username id is optional;
            // with only a password field, the type is just PASSWORD. The required password id
            // decides whether the framework offers saving.
            val si = SaveInfo.Builder(
                SaveInfo.SAVE_DATA_TYPE_PASSWORD or (if (campi.utente != null) SaveInfo.SAVE_DATA_TYPE_USERNAME else 0),
                arrayOf(campi.password),
            )
            if (campi.utente != null) si.setOptionalIds(arrayOf(campi.utente))
            response.setSaveInfo(si.build())
        }
        callback.onSuccess(response.build())
    }

    /**
     * Values are read again from the submitted structure by trovaCampi, taken from each field's
     * autofillValue.
     */
    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        val structure = request.fillContexts.lastOrNull()?.structure
        if (structure == null) {
            callback.onSuccess()
            return
        }
        val campi = trovaCampi(structure)
        val password = campi.valorePassword
        // Skipped cases still report success, so the framework treats the save as handled.
        if (password.isEmpty() || campi.pacchetto == packageName) {
            callback.onSuccess()
            return
        }
        // The lock is the list object itself, which makes removeAll plus add one step only for
        // code that synchronizes on the same list.
        synchronized(Cassetto.daSalvare) {
            // per dominio+pacchetto+utente resta solo la password più recente.
            Cassetto.daSalvare.removeAll { it.dominio == campi.dominio && it.pacchetto == campi.pacchetto && it.utente == campi.valoreUtente }
            Cassetto.daSalvare.add(
                DaSalvare(
                    dominio = campi.dominio,
                    pacchetto = campi.pacchetto,
                    utente = campi.valoreUtente,
                    password = password,
                ),
            )
        }
        // The entry stays queued either way; the Toast only tells the user it cannot be completed
        // yet.
        if (!Cassetto.valido()) {
            val testoIt: String
            val testoEn: String
            if (minore(this)) {
                testoIt = "kluczyki: sblocca l'app per completare il salvataggio."
                testoEn = "kluczyki: unlock the app to finish saving."
            } else {
                testoIt = "klucze: apri il Bunch per completare il salvataggio."
                testoEn = "klucze: open the Bunch to finish saving."
            }
            Toast.makeText(
                this,
                testo(this, testoIt, testoEn),
                Toast.LENGTH_LONG,
            ).show()
        }
        callback.onSuccess()
    }

    companion object {
        /**
         * Chooses Italian only when the default locale's language code is "it", for example it_CH;
         * every other language, such as pl, gets English.
         */
        fun testo(ctx: Context, italiano: String, inglese: String): String =
            if (Locale.getDefault().language == "it") italiano else inglese

        fun minore(ctx: Context): Boolean =
            ctx.packageName == ""

        /**
         * Uses the application label as loaded by the PackageManager, so the row text follows the
         * installed app's label.
         */
        fun nome(ctx: Context): String =
            ctx.applicationInfo.loadLabel(ctx.packageManager).toString()

        fun vista(ctx: Context, testo: String): RemoteViews {
            // Uses the platform single-line list layout, whose TextView has the id
            // android.R.id.text1.
            val v = RemoteViews(ctx.packageName, android.R.layout.simple_list_item_1)
            v.setTextViewText(android.R.id.text1, testo)
            return v
        }

        fun dataset(ctx: Context, v: VoceAutofill, c: Campi): Dataset {
            // For example, nome "Mail" with utente "user1" gives "Mail · user1"; an empty utente
            // gives just "Mail".
            val label = if (v.utente.isNotEmpty()) v.nome + " · " + v.utente else v.nome
            val b = Dataset.Builder(vista(ctx, label))
            c.utente?.let { b.setValue(it, AutofillValue.forText(v.utente)) }
            c.password?.let { b.setValue(it, AutofillValue.forText(v.password)) }
            return b.build()
        }

        fun corrisponde(v: VoceAutofill, dominio: String, pacchetto: String): Boolean {
            if (v.host.isEmpty()) return false
            if (dominio.isNotEmpty()) return v.host == dominio.lowercase().removePrefix("www.")
            if (pacchetto.isEmpty()) return false
            val app = pacchetto.lowercase()
            if (v.host == app) return true
            val parti = v.host.split('.')
            if (parti.size < 2) return false
            val etichetta = parti[parti.size - 2]
            return etichetta.length >= 4 && app.split('.').contains(etichetta)
        }

        /**
         * The extras carry the field ids and the domain/package, so the activity knows what it is
         * filling.
         */
        fun intentoScelta(ctx: Context, c: Campi, codice: Int): IntentSender {
            val i = Intent(ctx, AutofillScegliActivity::class.java)
                .putExtra("utente", c.utente)
                .putExtra("password", c.password)
                .putExtra("dominio", c.dominio)
                .putExtra("pacchetto", c.pacchetto)
            // Cancel-current replaces an earlier PendingIntent with the same code, so old extras
            // are not reused. On API 31 and later it is mutable so the framework can add its own
            // extras when it fires it.
            val flags = PendingIntent.FLAG_CANCEL_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            return PendingIntent.getActivity(ctx, codice, i, flags).intentSender
        }

        /**
         * Depth-first, pre-order walk over the windows in index order, which matches the document
         * order the candidate list relies on.
         */
        fun trovaCampi(s: AssistStructure): Campi {
            var dominio = ""
            var idPassword: AutofillId? = null
            var valorePassword = ""
            // candidati a NOME UTENTE, nell'ordine in cui li vediamo (top->bottom del documento); ognuno col
            // PROPRIO valore. Si prende l'ultimo.
            val candidatiUtente = mutableListOf<Pair<AutofillId, String>>()

            fun visita(node: AssistStructure.ViewNode) {
                // il primo dominio web trovato vale per tutta la struttura
                if (dominio.isEmpty()) {
                    val web = node.webDomain
                    if (!web.isNullOrEmpty()) dominio = web
                }

                val id = node.autofillId
                // Only text-type views with an autofill id are considered; others are just
                // descended into.
                if (id != null && node.autofillType == View.AUTOFILL_TYPE_TEXT) {
                    val hints = node.autofillHints?.map { it.lowercase() } ?: emptyList()
                    val html = node.htmlInfo
                    // Attribute names and values are lowercased, and null parts become empty
                    // strings.
                    val attrs = html?.attributes?.associate { (it.first ?: "").lowercase() to (it.second ?: "").lowercase() } ?: emptyMap()
                    val segnale = listOfNotNull(node.idEntry, node.hint, attrs["name"], attrs[""], attrs["autocomplete"])
                        .joinToString(" ").lowercase()
                    // For example, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x81) gives
                    // classe 0x1 and variazione 0x80.
                    val classe = node.inputType and InputType.TYPE_MASK_CLASS
                    val variazione = node.inputType and InputType.TYPE_MASK_VARIATION
                    val isPassword =
                        hints.any { it.contains("password") } ||
                            attrs["type"] == "password" ||
                            (classe == InputType.TYPE_CLASS_TEXT && (variazione == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                                variazione == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                                variazione == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
                            (classe == InputType.TYPE_CLASS_NUMBER && (node.inputType and InputType.TYPE_NUMBER_VARIATION_PASSWORD) != 0 &&
                                segnale.contains("pass"))

                    // il VALORE che l'utente ha digitato/incollato in questo campo, coerente col suo id.
                    val valoreCampo = node.autofillValue?.takeIf { it.isText }?.textValue?.toString().orEmpty()
                    // The first password field wins; a later "confirm password" field is ignored.
                    if (isPassword) {
                        if (idPassword == null) {
                            idPassword = id
                            valorePassword = valoreCampo
                        }
                    } else if (idPassword == null) {
                        val isUtente =
                            hints.any { it.contains("username") || it.contains("email") } ||
                                variazione == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                                variazione == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ||
                                attrs["type"] == "email" ||
                                Regex("user|email|e-mail|login|account|utente|nome").containsMatchIn(segnale)
                        if (isUtente) {
                            candidatiUtente.add(id to valoreCampo)
                        }
                    }
                }
                for (i in 0 until node.childCount) {
                    visita(node.getChildAt(i))
                }
            }

            for (i in 0 until s.windowNodeCount) {
                visita(s.getWindowNodeAt(i).rootViewNode)
            }
            // With an email field and then a login field above the password, the login field is
            // the one used.
            val utente = candidatiUtente.lastOrNull()
            return Campi(
                utente = utente?.first, password = idPassword,
                dominio = dominio, pacchetto = s.activityComponent?.packageName.orEmpty(),
                valoreUtente = utente?.second ?: "", valorePassword = valorePassword,
            )
        }
    }
}
