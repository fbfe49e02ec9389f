/*
 * Tauri command arguments with a bunch, a segreto and a motivo, all empty by default.
 */
package app.klucze

import app.tauri.annotation.InvokeArg

@InvokeArg
class ArgSalva {
    var bunch: String = ""
    var segreto: String = ""
    var motivo: String = ""
}
