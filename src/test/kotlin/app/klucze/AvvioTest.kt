/*
 * Runs Avvio from start to end. System.in is replaced by a script of commands and System.out by a
 * buffer, and the printed lines are matched against the expected sequence. The finally block puts
 * both streams back even if esegui throws.
 */
package app.klucze

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    @Test
    fun avvioRispondeRigaPerRiga() {
        val uscita = ByteArrayOutputStream()
        val (ingresso, stampa) = System.`in` to System.out
        System.setIn("""
            autofill stato
            biometria salva {"bunch":"casa","segreto":"s3greto","motivo":"Conserva"}
            impronta
            biometria leggi {"bunch":"casa","motivo":"Apri"}
            impronta
            biometria leggi {"bunch":"casa","motivo":"Apri"}
            annulla
            drive autorizza {"interattivo":true}
            consenso
            drive autorizza {"interattivo":false,"account":"anna@example.com"}
            drive condividi {"titolo":"Bunch","testo":"ciao"}
            ipc ciao
        """.trimIndent().byteInputStream())
        System.setOut(PrintStream(uscita, true))
        try {
            Avvio().esegui()
        } finally {
            System.setIn(ingresso)
            System.setOut(stampa)
        }
        // Lines starting with D/ are debug logs that ShadowLog writes to the same stream, so they
        // are dropped before matching.
        val righe = uscita.toString().lines().filterNot { it.startsWith("D/") }
        assertTrue(righe.joinToString("\n"), Regex("""pagina http://tauri.localhost/, web view (\d+)
FLAG_SECURE true
autofill finestra 8, web view 8
resolve \{"disponibile":true,"attivo":false}
resolve \{}
resolve \{"segreto":"s3greto"}
resolve \{"segreto":null}
resolve \{"token":"[^"]+"}
reject consenso: .+
resolve
I/Rust: ipc web view \1, http://tauri.localhost/: ciao
""").matches(righe.joinToString("\n")))
    }
}
