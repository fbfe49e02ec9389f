/*
 * Holds parsed Tauri command arguments: an interattivo flag, default true, and an account.
 */
package app.klucze

import app.tauri.annotation.InvokeArg

@InvokeArg
class ArgAutorizza {
    var interattivo: Boolean = true
    var account: String = ""
}
