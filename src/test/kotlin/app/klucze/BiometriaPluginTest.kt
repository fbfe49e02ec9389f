/*
 * Tests BiometriaPlugin, which keeps one secret per Bunch in the klucze.biometria preferences,
 * encrypted behind a fingerprint prompt. Portachiavi is installed before the activity starts, and
 * sensore reports an enrolled fingerprint. Each salva or leggi stays unanswered until dito,
 * usaLaPassword or prompt acts on the open BiometricPrompt, which is why the result lists are
 * checked after those calls.
 */
package app.klucze

import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.util.Base64
import keystore.Portachiavi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class BiometriaPluginTest {
    private val portachiavi = Portachiavi.installa()
    private val attivita = avvia()
    private val plugin = BiometriaPlugin(attivita)
    private val preferenze = attivita.getSharedPreferences("klucze.biometria", Context.MODE_PRIVATE)
    private val sensore = sensore(attivita)

    private fun salva(bunch: String, segreto: String) =
        chiama(plugin::salva, """{"bunch":"$bunch","segreto":"$segreto","motivo":"Conserva"}""")

    private fun leggi(bunch: String) = chiama(plugin::leggi, """{"bunch":"$bunch","motivo":"Apri"}""")

    @Test
    fun stato() {
        // tipo is impronta only while the sensor can authenticate; otherwise it is empty and
        // disponibile is false.
        assertEquals(listOf("""resolve {"disponibile":true,"tipo":"impronta"}"""), chiama(plugin::stato))
        sensore.setCanAuthenticate(false)
        assertEquals(listOf("""resolve {"disponibile":false,"tipo":""}"""), chiama(plugin::stato))
    }

    @Test
    fun salvaELeggiColDito() {
        // The prompt shows klucze as its title and the motivo as its subtitle; the empty list
        // shows that no reply comes before the finger.
        val salvata = salva("casa", "s3greto")
        assertEquals("klucze", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        assertEquals("Conserva", ShadowBiometricPrompt.getCurrentPrompt()!!.subtitle)
        assertEquals(listOf<String>(), salvata)
        dito()
        assertEquals(listOf("resolve {}"), salvata)
        // The stored value is a base64 IV, a colon, then base64 ciphertext. ISO_8859_1 maps each
        // byte to one character, so plaintext inside the ciphertext would be found by the contains
        // check.
        val (iv, cifrato) = preferenze.getString("casa", null)!!.split(":")
        assertEquals(12, Base64.decode(iv, Base64.NO_WRAP).size)
        assertFalse("s3greto" in String(Base64.decode(cifrato, Base64.NO_WRAP), Charsets.ISO_8859_1))
        salva("lavoro", "altro")
        dito()
        for ((bunch, segreto) in listOf("casa" to "s3greto", "lavoro" to "altro")) {
            val letta = leggi(bunch)
            dito()
            assertEquals(listOf("""resolve {"segreto":"$segreto"}"""), letta)
        }
    }

    @Test
    fun vieDUscita() {
        sensore.setCanAuthenticate(false)
        // Without a sensor, salva is rejected at once with code assente and opens no prompt.
        // Reading a Bunch that was never saved is rejected with manca.
        assertEquals("reject assente: Impronta non disponibile su questo telefono.", salva("casa", "s3greto").single())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        sensore.setCanAuthenticate(true)
        assertEquals(listOf("reject manca: manca"), leggi("casa"))

        val annullata = salva("casa", "s3greto")
        // Choosing "Usa la password" rejects salva as annullato and stores nothing for casa.
        usaLaPassword()
        assertEquals(listOf("reject annullato: Fingerprint cancelled: password not kept."), annullata)
        assertFalse(preferenze.contains("casa"))

        salva("casa", "s3greto")
        dito()
        // For leggi, both "Usa la password" and a lockout error resolve a null segreto instead of
        // rejecting.
        for (uscita in listOf(::usaLaPassword, { prompt { onError(2, BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, 0) } })) {
            val letta = leggi("casa")
            uscita()
            assertEquals(listOf("""resolve {"segreto":null}"""), letta)
        }
        // A stored value that does not have the iv:ciphertext form makes leggi reject with manca
        // and removes the entry.
        preferenze.edit().putString("casa", "rotto").commit()
        assertEquals(listOf("reject manca: manca"), leggi("casa"))
        assertFalse(preferenze.contains("casa"))
    }

    @Test
    fun unaNuovaImprontaInvalidaLaChiave() {
        salva("casa", "s3greto")
        dito()
        salva("lavoro", "altro")
        dito()
        // After a new fingerprint, the next salva first drops lavoro, which was encrypted under
        // the old key, and saves casa under a fresh key that can then be read. After another
        // enrollment, leggi rejects and all preferences are cleared.
        portachiavi.nuovaImpronta()
        val salvata = salva("casa", "nuovo")
        assertFalse(preferenze.contains("lavoro"))
        dito()
        assertEquals(listOf("resolve {}"), salvata)
        val letta = leggi("casa")
        dito()
        assertEquals(listOf("""resolve {"segreto":"nuovo"}"""), letta)

        portachiavi.nuovaImpronta()
        assertEquals(listOf("reject manca: manca"), leggi("casa"))
        assertEquals(emptyMap<String, Any>(), preferenze.all)
    }

    @Test
    fun dimenticaIBunch() {
        for (bunch in listOf("casa", "lavoro", "altro")) {
            salva(bunch, "s3greto")
            dito()
        }
        val chiavi = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // dimentica removes the listed Bunches and keeps the klucze.biometria key while any Bunch
        // remains; removing the last one deletes the key.
        assertEquals(listOf("resolve {}"), chiama(plugin::dimentica, """{"bunch":["casa","lavoro"]}"""))
        assertEquals(setOf("altro"), preferenze.all.keys)
        assertTrue(chiavi.containsAlias("klucze.biometria"))
        chiama(plugin::dimentica, """{"bunch":["altro"]}""")
        assertFalse(chiavi.containsAlias("klucze.biometria"))
        assertEquals(listOf("reject manca: manca"), leggi("casa"))
    }
}
