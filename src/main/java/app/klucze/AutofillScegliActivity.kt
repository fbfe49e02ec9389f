/*
 * Shows the autofill picker. When Cassetto.valido() fails, it shows only a message and a button
 * that opens MainActivity. Otherwise it lists Cassetto.voci, with entries matching the request's
 * dominio and pacchetto first, and filters them live from a search box. A tap returns
 * KluczeAutofillService.dataset for the chosen entry as the authentication result. The result
 * stays RESULT_CANCELED unless an item is tapped, so backing out fills nothing. The Campi read
 * from the intent extras feed both the sort and the returned dataset.
 */
package app.klucze

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * Selettore delle voci per l'autofill. Col Bunch chiuso invita ad aprirlo;
 * col Bunch aperto mostra un elenco cercabile. La voce scelta ritorna via
 * `AutofillManager.EXTRA_AUTHENTICATION_RESULT`.
 */
class AutofillScegliActivity : Activity() {

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // Senza una scelta il risultato resta annullato.
        setResult(RESULT_CANCELED)

        /** In italiano o inglese, come il resto del servizio. */
        fun testo(italiano: String, inglese: String) = KluczeAutofillService.testo(this, italiano, inglese)

        val radice = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 32, 40, 24)
        }
        setContentView(radice, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        // Titolo: il nome dell'app.
        title = applicationInfo.loadLabel(packageManager).toString()

        // When valido() is false, the message and button are the whole screen, and the early
        // return skips reading the extras and building the list.
        if (!Cassetto.valido()) {
            val invito = TextView(this).apply {
                // The wording depends on KluczeAutofillService.minore for this activity, and both
                // variants go through testo for the language.
                text = if (KluczeAutofillService.minore(this@AutofillScegliActivity))
                    testo("kluczyki è bloccata. Aprila, sbloccala e torna qui: le proposte compariranno.",
                        "kluczyki is locked. Open it, unlock it and come back: suggestions will appear.")
                else
                    testo("Il Bunch è chiuso. Apri klucze, sblocca il Bunch e torna qui: le proposte compariranno.",
                        "The Bunch is closed. Open klucze, unlock the Bunch and come back: suggestions will appear.")
                textSize = 16f
            }
            radice.addView(invito)
            radice.addView(Button(this).apply {
                text = testo("Apri ${KluczeAutofillService.nome(this@AutofillScegliActivity)}",
                    "Open ${KluczeAutofillService.nome(this@AutofillScegliActivity)}")
                setOnClickListener {
                    startActivity(Intent(this@AutofillScegliActivity,
                        MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    // finish leaves the result canceled, so the pending request receives no
                    // dataset.
                    finish()
                }
            })
            return
        }

        // Campi e origine della richiesta, passati nell'intent.
        val campi = Campi(
            intent.getParcelableExtra<AutofillId>("utente"), intent.getParcelableExtra<AutofillId>("password"),
            intent.getStringExtra("dominio").orEmpty(), intent.getStringExtra("pacchetto").orEmpty(),
        )
        // Voci del dominio in cima, poi le altre, in ordine di nome.
        val voci = Cassetto.voci.sortedWith(
            compareBy({ !KluczeAutofillService.corrisponde(it, campi.dominio, campi.pacchetto) },
                { it.nome.lowercase() }))
        // filtrate holds the rows currently shown, and the click handler indexes into it. It must
        // be reassigned whenever the adapter changes, or tapped positions would select the wrong
        // entry.
        var filtrate = voci

        // Campo di ricerca.
        val cerca = EditText(this).apply {
            hint = testo("Cerca", "Search")
            isSingleLine = true
        }
        val lista = ListView(this)
        val adattatore = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
            ArrayList())
        lista.adapter = adattatore

        /** Ricalcola l'elenco sulla chiave corrente e ridisegna le righe. */
        fun riempi() {
            // The search key is trimmed and lowercased, so a search for "  Mail " matches a nome
            // "Gmail" just as "mail" would.
            val chiave = cerca.text.toString().trim().lowercase()
            filtrate = if (chiave.isEmpty()) voci else voci.filter {
                // nome and utente are lowercased before the comparison but host is not; carica
                // already stores host lowercased, so the lowercase key still matches it.
                it.nome.lowercase().contains(chiave) || it.utente.lowercase().contains(chiave)
                        || it.host.contains(chiave)
            }
            adattatore.clear()
            adattatore.addAll(filtrate.map {
                // For example, nome "Posta" with utente "u1" shows the row "Posta · u1", while an
                // empty utente shows just "Posta".
                if (it.utente.isNotEmpty()) "${it.nome} · ${it.utente}" else it.nome })
        }
        cerca.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            // Only afterTextChanged refilters, once per edit; the other two callbacks do nothing.
            override fun afterTextChanged(s: Editable?) = riempi()
        })
        lista.setOnItemClickListener { _, _, posizione, _ ->
            val voce = filtrate.getOrNull(posizione) ?: return@setOnItemClickListener
            setResult(RESULT_OK, Intent().putExtra(
                AutofillManager.EXTRA_AUTHENTICATION_RESULT,
                KluczeAutofillService.dataset(this, voce, campi)))
            finish()
        }

        radice.addView(cerca)
        radice.addView(lista, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (resources.displayMetrics.heightPixels * 0.55).toInt()))
        // The first fill runs with an empty key, so it shows every entry in the sorted order.
        riempi()
    }
}
