/*
 * Tauri command argument holding an array of bunch strings, empty by default.
 */
package app.klucze

import app.tauri.annotation.InvokeArg

@InvokeArg class ArgDimentica { var bunch: Array<String> = emptyArray() }
