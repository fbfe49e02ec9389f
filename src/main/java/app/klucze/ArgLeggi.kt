/*
 * Tauri command arguments with a bunch and a motivo, both empty by default.
 */
package app.klucze

import app.tauri.annotation.InvokeArg

@InvokeArg
class ArgLeggi {
    var bunch: String = ""
    var motivo: String = ""
}
