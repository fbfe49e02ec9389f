/*
 * Tauri command argument holding one token string, empty by default.
 */
package app.klucze

import app.tauri.annotation.InvokeArg

@InvokeArg
class ArgToken {
    var token: String = ""
}
