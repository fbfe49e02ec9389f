/*
 * Tests DrivePlugin. autorizza gets a Google access token, either interactively through a consent
 * screen launched via the activity result registry, or silently for a grant already made.
 * dimentica gives up a token, and condividi shares text through the system chooser.
 */
package app.klucze

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DrivePluginTest {
    private val attivita = avvia()
    private val plugin = DrivePlugin(attivita)
    /**
     * rifiuto is the rejection expected whenever a silent request finds no consent already given.
     */
    private val rifiuto = "reject consenso: Accesso a Google Drive da confermare (permesso): premi «Riprova ora»."

    private fun autorizza(json: String) = chiama(plugin::autorizza, json)

    private fun token(risposte: List<String>) = JSONObject(risposte.single().removePrefix("resolve ")).getString("token")

    @Test
    fun autorizzaColConsenso() {
        for (account in listOf("", "anna@example.com")) {
            // For both an empty and a named account, closing the consent screen rejects with
            // annullato and leaves keyToCallback empty, so each request registers its launcher
            // anew. Granting consent resolves with a non-empty token.
            val chiusa = autorizza("""{"account":"$account"}""")
            consenso(attivita, false)
            assertEquals("il lanciatore è tolto dal registro", emptyMap<String, Any>(),
                ReflectionHelpers.getField<Map<String, Any>>(attivita.activityResultRegistry, "keyToCallback"))
            assertEquals(listOf("reject annullato: Accesso a Google non concesso (permesso): finestra chiusa o consenso negato."), chiusa)
            val concessa = autorizza("""{"account":"$account"}""")
            assertEquals(listOf<String>(), concessa)
            consenso(attivita, true)
            assertNotEquals("", token(concessa))
        }
    }

    @Test
    fun autorizzaSilenziosoEDimentica() {
        // A silent request before any consent rejects without launching a consent screen.
        assertEquals(listOf(rifiuto), autorizza("""{"interattivo":false}"""))
        assertNull(shadowOf(attivita).lastIntentSenderRequest)
        val primo = autorizza("{}")
        consenso(attivita, true)
        assertEquals(token(primo), token(autorizza("""{"interattivo":false}""")))
        assertEquals(listOf(rifiuto), autorizza("""{"interattivo":false,"account":"anna@example.com"}"""))

        // dimentica resolves even for an empty token. After the real token is forgotten, a silent
        // request returns a different token.
        assertEquals(listOf("resolve"), chiama(plugin::dimentica, """{"token":""}"""))
        assertEquals(listOf("resolve"), chiama(plugin::dimentica, """{"token":"${token(primo)}"}"""))
        assertNotEquals(token(primo), token(autorizza("""{"interattivo":false}""")))
    }

    @Test
    fun condividi() {
        // condividi wraps an ACTION_SEND text/plain intent in a chooser. titolo becomes both the
        // chooser title and the subject, and testo becomes the text.
        assertEquals(listOf("resolve"), chiama(plugin::condividi, """{"titolo":"Bunch","testo":"ciao"}"""))
        val scelta = shadowOf(attivita).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, scelta.action)
        assertEquals("Bunch", scelta.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        assertEquals(Intent.ACTION_SEND, invio.action)
        assertEquals("text/plain", invio.type)
        assertEquals("Bunch", invio.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("ciao", invio.getStringExtra(Intent.EXTRA_TEXT))
    }
}
