/*
 * Checks what MainActivity sets up at launch: the Tauri page, FLAG_SECURE, a window that draws
 * under a transparent status bar, autofill excluded for both the window and the web view, and form
 * data saving off. The second test posts messages through the Ipc interface and reads them back
 * from the Rust log tag.
 */
package app.klucze

import android.graphics.Color
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun avvioMostraLaPaginaFuoriDallAutofill() {
        val attivita = avvia()
        val webView = webView(attivita)
        assertEquals("http://tauri.localhost/", webView.url)
        assertEquals("klucze", attivita.applicationInfo.loadLabel(attivita.packageManager))
        assertTrue(attivita.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertFalse(attivita.window.decorFitsSystemWindows())
        assertEquals(Color.TRANSPARENT, attivita.window.statusBarColor)
        // NO_EXCLUDE_DESCENDANTS on the decor view keeps every view of the app, the web view's
        // fields included, out of autofill, klucze's own service too.
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, attivita.window.decorView.importantForAutofill)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, webView.importantForAutofill)
        assertFalse(webView.settings.saveFormData)
    }

    @Test
    fun ipcPortaIMessaggiARustInOrdine() {
        val webView = webView(avvia())
        // onPageStarted sets the URL that each forwarded message reports. The expected log shows
        // that the null message is dropped and the other two keep their order.
        shadowOf(webView).webViewClient.onPageStarted(webView, "http://tauri.localhost/bunch", null)
        val ipc = shadowOf(webView).getJavascriptInterface("ipc") as Ipc
        ipc.postMessage("uno")
        ipc.postMessage(null)
        ipc.postMessage("due")
        assertEquals(listOf("uno", "due").map { "ipc web view ${webView.id}, http://tauri.localhost/bunch: $it" },
            ShadowLog.getLogsForTag("Rust").map { it.msg })
    }
}
