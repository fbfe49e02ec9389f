// Stand-in del core Rust di klucze, che non fa parte di questo progetto: registra ciò che gli arriva.
package app.klucze

import android.util.Log

object Rust {
    fun ipc(webViewId: Int, url: String, message: String) {
        Log.i("Rust", "ipc web view $webViewId, $url: $message")
    }
}
