/*
 * Tauri command arguments carrying a titolo and a testo, both empty by default.
 */
package app.klucze

import app.tauri.annotation.InvokeArg

@InvokeArg
class ArgCondividi {
    var titolo: String = ""
    var testo: String = ""
}
