// Stand-in della classe che Tauri genera (runtime non servito): il web view dell'app.
package app.klucze

import android.content.Context
import android.webkit.WebView

class RustWebView(context: Context) : WebView(context)
