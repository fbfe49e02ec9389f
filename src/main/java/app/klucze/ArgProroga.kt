/*
 * Carries the new scade value, which proroga applies only while Cassetto is aperto.
 */
package app.klucze

import app.tauri.annotation.InvokeArg

@InvokeArg
class ArgProroga {
    var scade: Long = 0
}
