/*
 * Exercises AutofillPlugin's commands through chiama against the shared Cassetto object. carica,
 * proroga and svuota fill, extend and clear the open entries. stato and attiva report and request
 * the system autofill service. daSalvare hands over the queued logins. Cassetto keeps its state
 * across tests, so each test starts by emptying both its entries and its save queue.
 */
package app.klucze

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.autofill.AutofillManager
import android.view.autofill.IAutoFillManager
import com.android.internal.os.IResultReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AutofillPluginTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a freshly started
     * MainActivity and its own plugin.
     */
    private val attivita = avvia()
    private val plugin = AutofillPlugin(attivita)

    @Before
    fun vuoto() {
        // Both resets are needed because later asserts compare whole lists, and an entry left by
        // another test would break them.
        Cassetto.svuota()
        Cassetto.daSalvare.clear()
    }

    @Test
    fun caricaProrogaSvuota() {
        // The expected Cassetto shows that carica drops the entry with an empty password, ignores
        // unknown fields such as note, and lowercases the host from Mail.Example.com to
        // mail.example.com; with scade 0 the cassetto is still valid.
        assertEquals(listOf("resolve {}"), chiama(plugin::carica, """{"voci":[
            {"nome":"Posta","utente":"anna","password":"x1","host":"Mail.Example.com","note":"ignorata"},
            {"nome":"Senza","utente":"bea","password":""}],"scade":0}"""))
        assertEquals(listOf(VoceAutofill("Posta", "anna", "x1", "mail.example.com")), Cassetto.voci)
        assertTrue(Cassetto.valido())
        // scade 1 is a moment already past, so proroga empties the cassetto; the later proroga to
        // 99 leaves scade at 0, so proroga cannot reopen a closed cassetto.
        chiama(plugin::proroga, """{"scade":1}""")
        assertFalse("una scadenza passata svuota il cassetto", Cassetto.valido())
        assertEquals(emptyList<VoceAutofill>(), Cassetto.voci)
        chiama(plugin::proroga, """{"scade":99}""")
        assertEquals("proroga a cassetto chiuso non vale", 0L, Cassetto.scade)

        // domani is now plus one day in milliseconds; carica stores it as scade unchanged, and
        // accepts an entry given with only nome and password.
        val domani = System.currentTimeMillis() + 86_400_000
        chiama(plugin::carica, """{"voci":[{"nome":"Posta","password":"x1"}],"scade":$domani}""")
        assertTrue(Cassetto.valido())
        assertEquals(domani, Cassetto.scade)
        chiama(plugin::svuota)
        assertFalse(Cassetto.aperto)
        assertEquals(emptyList<VoceAutofill>(), Cassetto.voci)
    }

    @Test
    fun statoEAttiva() {
        assertEquals(listOf("""resolve {"disponibile":true,"attivo":false}"""), chiama(plugin::stato))
        // Il servizio autofill di sistema: klucze è il servizio scelto.
        val servizio = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAutoFillManager::class.java)) { _, metodo, arg ->
            if (metodo.name == "isServiceEnabled") (arg[2] as IResultReceiver).send(if (arg[1] == "app.klucze") 1 else 0, null)
            null
        }
        // The proxy answers isServiceEnabled by sending 1 through the IResultReceiver in the third
        // argument only when the second argument is app.klucze, and 0 otherwise; every other call
        // returns null. Placed as mService of the activity's AutofillManager, it makes stato
        // report attivo true.
        ReflectionHelpers.setField(attivita.getSystemService(AutofillManager::class.java), "mService", servizio)
        assertEquals(listOf("""resolve {"disponibile":true,"attivo":true}"""), chiama(plugin::stato))

        // attiva resolves at once and opens the system screen for choosing the autofill service,
        // with this package as data.
        assertEquals(listOf("resolve {}"), chiama(plugin::attiva))
        val aperta = shadowOf(attivita).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, aperta.action)
        assertEquals("package:app.klucze", aperta.dataString)

        // Senza la schermata di scelta del servizio si aprono le impostazioni generali.
        shadowOf(attivita.application).checkActivities(true)
        // With checkActivities(true) Robolectric starts only intents that resolve, and only
        // ACTION_SETTINGS is registered, so attiva falls back to the general settings.
        shadowOf(attivita.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" } })
        chiama(plugin::attiva)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(attivita).nextStartedActivity.action)
    }

    @Test
    fun daSalvareConsegnaESvuota() {
        // A queued login comes back as JSON fields dominio, pacchetto, utente and password. The
        // second call returns an empty list, which shows that daSalvare also clears the queue.
        Cassetto.daSalvare += DaSalvare("example.com", "", "anna", "x1")
        assertEquals(listOf("""resolve {"voci":[{"dominio":"example.com","pacchetto":"","utente":"anna","password":"x1"}]}"""),
            chiama(plugin::daSalvare))
        assertEquals(listOf("""resolve {"voci":[]}"""), chiama(plugin::daSalvare))
    }
}
