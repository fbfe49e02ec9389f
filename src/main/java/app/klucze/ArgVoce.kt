/*
 * One entry given to carica, which drops entries with an empty password and lowercases host.
 */
package app.klucze

import app.tauri.annotation.InvokeArg

@InvokeArg class ArgVoce {
    var nome: String = ""
    var utente: String = ""
    var password: String = ""
    var host: String = ""
}
