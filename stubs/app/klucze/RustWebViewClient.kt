// Stand-in della classe che Tauri genera (runtime non servito): tiene l'url della pagina che ha
// cominciato a caricarsi per ultima.
package app.klucze

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class RustWebViewClient : WebViewClient() {
    var currentUrl = ""

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        currentUrl = url
    }
}
