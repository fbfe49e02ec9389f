package app.klucze

import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Il ponte IPC tra le pagine del webview e Rust.
 *
 * Due vie, a seconda di cosa sa il dispositivo:
 *  - **via messaggi** (`WEB_MESSAGE_LISTENER`): i messaggi arrivano con l'origine del
 *    documento che li ha mandati e vanno a Rust su un thread dedicato;
 *  - altrimenti `@JavascriptInterface` espone `window.ipc.postMessage`.
 */
class Ipc(
    val webView: RustWebView,
    val webViewClient: RustWebViewClient,
) {
    @JavascriptInterface
    fun postMessage(message: String?) {
        if (message != null) {
            // This fallback reports the client's current url, not the sender's origin.
            Rust.ipc(webView.id, webViewClient.currentUrl, message)
        }
    }

    private fun requestUrl(origin: Uri, isMainFrame: Boolean): String {
        if (origin.host == null) return "about:blank"
        // Per il frame principale con la stessa origine della pagina corrente si usa
        // l'url pieno; altrimenti l'origine con path "/".
        val current = if (isMainFrame) webView.url?.let { Uri.parse(it) } else null
        return if (current != null &&
            current.scheme == origin.scheme &&
            current.host == origin.host &&
            current.port == origin.port
        ) {
            current.toString()
        } else {
            origin.buildUpon().path("/").build().toString()
        }
    }

    init {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "ipc",
                setOf("*"),
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                // Un messaggio senza dati testuali viene ignorato.
                val data = try {
                    message.data
                } catch (e: IllegalStateException) {
                    null
                } ?: return@addWebMessageListener
                val url = requestUrl(sourceOrigin, isMainFrame)
                // Work moves off the listener callback onto the shared single thread, so messages
                // reach Rust one at a time in arrival order.
                dispatcher.execute { Rust.ipc(webView.id, url, data) }
            }
        } else {
            webView.addJavascriptInterface(this, "ipc")
        }
    }

    companion object {
        // Un solo thread condiviso da tutti i ponti: i messaggi arrivano a Rust in ordine.
        private val dispatcher: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
