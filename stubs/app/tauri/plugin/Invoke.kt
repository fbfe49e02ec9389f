// Stand-in del runtime Tauri (non servito): una chiamata di un comando, con i suoi argomenti JSON e
// chi riceve la risposta ("resolve {json}" o "reject codice: messaggio").
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(private val argomenti: String, private val risposta: (String) -> Unit) {
    /** Riempie la classe @InvokeArg: i campi assenti tengono i default, gli sconosciuti si ignorano. */
    fun <T> parseArgs(classe: Class<T>): T = lettore.readValue(argomenti, classe)

    fun resolve() = risposta("resolve")

    fun resolve(dati: JSObject) = risposta("resolve $dati")

    fun reject(message: String, code: String) = risposta("reject $code: $message")

    private companion object {
        val lettore: ObjectMapper = ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }
}
