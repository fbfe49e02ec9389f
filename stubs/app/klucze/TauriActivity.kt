// Stand-in della classe che Tauri genera (runtime non servito): crea il web view dell'app, lo
// unisce al ponte Ipc, lo mostra e carica la pagina dell'app.
package app.klucze

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.ComponentActivity

abstract class TauriActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val client = RustWebViewClient()
        val webView = RustWebView(this)
        webView.id = View.generateViewId()
        webView.webViewClient = client
        onWebViewCreate(webView)
        Ipc(webView, client)
        setContentView(webView)
        webView.loadUrl("http://tauri.localhost/")
    }

    open fun onWebViewCreate(webView: WebView) {}
}
