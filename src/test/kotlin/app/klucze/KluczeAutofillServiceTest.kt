/*
 * Drives KluczeAutofillService directly. A plain activity holds a username field marked by its
 * autofill hint and a password field marked by its input type. contesti turns that form into the
 * AssistStructure a request carries, and esito collects what the service passes to onSuccess. With
 * the cassetto closed, the response only asks for authentication through the picker. With it open,
 * the response offers entries, a picker entry and a SaveInfo. Save requests queue the login in
 * Cassetto.daSalvare.
 */
package app.klucze

import android.app.Activity
import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.service.autofill.FillContext
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.os.CancellationSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class KluczeAutofillServiceTest {
    /**
     * setupService creates the service and runs onCreate, so its callbacks can be called directly.
     */
    private val servizio = Robolectric.setupService(KluczeAutofillService::class.java)
    private val modulo = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val utente = EditText(modulo).apply { setAutofillHints("username") }
    private val password = EditText(modulo).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    @Before
    fun prepara() {
        // The content view is set again for each test because nessunaRispostaPerKluczeOSenzaCampi
        // replaces it with a lone field.
        Cassetto.svuota()
        Cassetto.daSalvare.clear()
        modulo.setContentView(LinearLayout(modulo).apply { addView(utente); addView(password) })
    }

    /** La struttura del modulo come la legge il sistema, per l'app di [pacchetto]. */
    private fun contesti(pacchetto: String = "com.github.android") = arrayListOf(FillContext(1,
        AssistStructure(modulo, true, 0).apply { setActivityComponent(ComponentName(pacchetto, "Login")) },
        utente.autofillId))

    /** Ciò che il servizio risponde: una FillResponse, null, o l'esito di un salvataggio. */
    private fun <T> esito(classe: Class<T>, esiti: MutableList<Any?>): T = classe.cast(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(classe)) { _, metodo, arg ->
            if (metodo.name == "onSuccess") esiti += arg[0]
            // Every proxy method returns null; only onSuccess records its argument, so a null
            // response from the service is still one element of the list.
            null
        })

    private fun riempi(pacchetto: String = "com.github.android"): FillResponse? {
        val esiti = mutableListOf<Any?>()
        // single() fails if the service answered zero times or more than once, and the cast
        // accepts the null that means no response.
        servizio.onFillRequest(FillRequest(1, contesti(pacchetto), listOf(), null, 0, null, null),
            CancellationSignal(), FillCallback(esito(IFillCallback::class.java, esiti), 1))
        return esiti.single() as FillResponse?
    }

    /**
     * The presentation is inflated against the service and its text1 is read, which is the text
     * the user sees.
     */
    private fun testo(vista: android.widget.RemoteViews) =
        vista.apply(servizio, null).findViewById<TextView>(android.R.id.text1).text.toString()

    @Test
    fun riempimentoColCassettoChiuso() {
        // With the cassetto closed there are no datasets. Both field ids need authentication, and
        // the intent sender is the picker PendingIntent, found under request code 1, the same
        // number as the FillRequest id.
        val risposta = riempi()!!
        assertEquals(listOf(utente.autofillId, password.autofillId), risposta.authenticationIds.toList())
        assertEquals(0, risposta.datasets?.size ?: 0)
        val scelta = PendingIntent.getActivity(servizio, 1, Intent(servizio, AutofillScegliActivity::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        assertEquals(scelta.intentSender, risposta.authentication)
        val intento = shadowOf(scelta).savedIntent
        // The picker intent carries the password id, the package taken from the activity
        // component, and an empty dominio because the form has no web domain.
        assertEquals(password.autofillId, intento.getParcelableExtra("password", android.view.autofill.AutofillId::class.java))
        assertEquals("com.github.android", intento.getStringExtra("pacchetto"))
        assertEquals("", intento.getStringExtra("dominio"))
    }

    @Test
    fun riempimentoColCassettoAperto() {
        // The response holds six datasets. The first is GitHub 1, filling anna and x1. The last is
        // a picker entry with no values that requires authentication.
        Cassetto.voci = (1..6).map { VoceAutofill("GitHub $it", "anna", "x$it", "github.com") } +
            VoceAutofill("Posta", "bea", "y", "mail.example.com")
        Cassetto.aperto = true
        val dati = riempi()!!.datasets
        assertEquals(6, dati.size)
        assertEquals(listOf(utente.autofillId, password.autofillId), dati[0].fieldIds)
        assertEquals(listOf("anna", "x1"), dati[0].fieldValues.map { it.textValue.toString() })
        assertEquals("GitHub 1 · anna", testo(dati[0].getFieldPresentation(0)))
        // There is no locale qualifier here, so the picker label is the English string.
        assertEquals("klucze — choose a login…", testo(dati[5].getFieldPresentation(0)))
        assertEquals(listOf(null, null), dati[5].fieldValues)
        assertTrue(dati[5].authentication != null)
        // The SaveInfo declares password and username data, with the password id required and the
        // username id optional.
        val salva = riempi()!!.saveInfo
        assertEquals(SaveInfo.SAVE_DATA_TYPE_PASSWORD or SaveInfo.SAVE_DATA_TYPE_USERNAME, salva.type)
        assertEquals(listOf(password.autofillId), salva.requiredIds.toList())
        assertEquals(listOf(utente.autofillId), salva.optionalIds.toList())
    }

    @Test
    fun nessunaRispostaPerKluczeOSenzaCampi() {
        // The service answers null for klucze's own package, and for a form whose only field has
        // neither a hint nor a password type.
        assertNull(riempi("app.klucze"))
        modulo.setContentView(EditText(modulo))
        assertNull(riempi())
    }

    @Test
    fun salvataggioMetteInCodaLUltimoLogin() {
        // Two saves for the same user leave a single queued entry with the later password, an
        // empty domain and the package; a toast asks the user to open the Bunch.
        utente.setText("anna")
        for (p in listOf("vecchia", "nuova")) {
            password.setText(p)
            // The SaveCallback is built by reflection around the ISaveCallback proxy, whose
            // results are not checked.
            servizio.onSaveRequest(SaveRequest(contesti(), null, null),
                ReflectionHelpers.callConstructor(SaveCallback::class.java,
                    ClassParameter.from(ISaveCallback::class.java, esito(ISaveCallback::class.java, mutableListOf()))))
        }
        assertEquals(listOf(DaSalvare("", "com.github.android", "anna", "nuova")), Cassetto.daSalvare)
        assertEquals("klucze: open the Bunch to finish saving.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun corrisponde() {
        // A web domain matches the host exactly or with a www prefix, ignoring case, but
        // gist.github.com does not match. Without a domain, com.github.android matches github.com,
        // while io.x.app does not match x.io, and an empty host matches no package.
        val voce = VoceAutofill("GitHub", "anna", "x", "github.com")
        assertTrue(KluczeAutofillService.corrisponde(voce, "www.GitHub.com", ""))
        assertTrue(KluczeAutofillService.corrisponde(voce, "github.com", ""))
        assertEquals(false, KluczeAutofillService.corrisponde(voce, "gist.github.com", ""))
        assertTrue(KluczeAutofillService.corrisponde(voce, "", "com.github.android"))
        assertEquals(false, KluczeAutofillService.corrisponde(voce.copy(host = "x.io"), "", "io.x.app"))
        assertEquals(false, KluczeAutofillService.corrisponde(voce.copy(host = ""), "", "com.github.android"))
    }
}
