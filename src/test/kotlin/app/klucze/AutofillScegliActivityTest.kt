/*
 * Drives AutofillScegliActivity, the login picker. apri has KluczeAutofillService.intentoScelta
 * register a PendingIntent under request code 2, reads back the intent that PendingIntent carries,
 * and starts the activity with it. With Cassetto closed, the screen offers to open MainActivity
 * and cancels. With Cassetto open, it lists the entries, filters them as the search text changes,
 * and returns a Dataset for the chosen entry. The it qualifier makes the expected labels Italian.
 */
package app.klucze

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.service.autofill.Dataset
import android.view.ViewGroup
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "it")
class AutofillScegliActivityTest {
    private val contesto = RuntimeEnvironment.getApplication()
    /**
     * The Dataset returned at the end must target these two AutofillIds, read back as campi.utente
     * and campi.password.
     */
    private val campi = Campi(AutofillId(1), AutofillId(2), "", "com.github.android")

    @Before
    fun vuoto() = Cassetto.svuota()

    /** Il selettore aperto con l'intent che porta la PendingIntent del servizio. */
    private fun apri(): Activity {
        KluczeAutofillService.intentoScelta(contesto, campi, 2)
        // FLAG_NO_CREATE looks up the PendingIntent that intentoScelta registered for request code
        // 2 instead of creating one; savedIntent is its intent with the extras.
        val intento = shadowOf(PendingIntent.getActivity(contesto, 2, Intent(contesto, AutofillScegliActivity::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)).savedIntent
        return Robolectric.buildActivity(AutofillScegliActivity::class.java, intento).setup().get()
    }

    private fun radice(attivita: Activity) = contenuto(attivita) as ViewGroup

    @Test
    fun chiusoInvitaAdAprireKlucze() {
        val attivita = apri()
        // With the cassetto closed, the first child is the message and the second is the button.
        assertTrue((radice(attivita).getChildAt(0) as TextView).text.startsWith("Il Bunch è chiuso."))
        val bottone = radice(attivita).getChildAt(1) as Button
        assertEquals("Apri klucze", bottone.text)
        // The click starts MainActivity, finishes the picker and leaves RESULT_CANCELED, so the
        // form stays unfilled.
        bottone.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(attivita).nextStartedActivity.component!!.className)
        assertTrue(attivita.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(attivita).resultCode)
    }

    @Test
    fun apertoElencaCercaERestituisceLaVoce() {
        // The expected order puts Zeta first, whose host github.com matches the package, and then
        // Banca before posta, even though posta is lowercase. A row is nome, followed by " ·
        // utente" only when utente is not empty.
        Cassetto.voci = listOf(VoceAutofill("posta", "bea", "y", "mail.example.com"),
            VoceAutofill("Zeta", "anna", "x", "github.com"), VoceAutofill("Banca", "", "z", "banca.it"))
        Cassetto.aperto = true
        val attivita = apri()
        val cerca = radice(attivita).getChildAt(0) as EditText
        val lista = radice(attivita).getChildAt(1) as ListView
        fun righe() = (0 until lista.adapter.count).map { lista.adapter.getItem(it) }
        assertEquals("Cerca", cerca.hint)
        assertEquals(listOf("Zeta · anna", "Banca", "posta · bea"), righe())
        // The search ignores case and also looks at the host: EXAMPLE finds posta through
        // mail.example.com, and ann finds Zeta through its utente.
        cerca.setText("EXAMPLE")
        assertEquals(listOf("posta · bea"), righe())
        cerca.setText("ann")
        assertEquals(listOf("Zeta · anna"), righe())
        // Row 0 of the filtered list is Zeta; the result fills the username and password ids with
        // anna and x.
        shadowOf(lista).performItemClick(0)
        assertEquals(Activity.RESULT_OK, shadowOf(attivita).resultCode)
        val dataset = shadowOf(attivita).resultIntent.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)
        assertEquals(listOf(campi.utente, campi.password), dataset.fieldIds)
        assertEquals(listOf("anna", "x"), dataset.fieldValues.map { it.textValue.toString() })
    }
}
