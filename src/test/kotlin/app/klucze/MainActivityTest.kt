package app.klucze

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun avvioMostraLaPaginaFuoriDallAutofill() {
        val attivita = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = attivita.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RustWebView
        assertEquals("http://tauri.localhost/", webView.url)
        assertEquals("klucze", attivita.applicationInfo.loadLabel(attivita.packageManager))
        assertTrue(attivita.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertFalse(attivita.window.decorFitsSystemWindows())
        assertEquals(Color.TRANSPARENT, attivita.window.statusBarColor)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, attivita.window.decorView.importantForAutofill)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, webView.importantForAutofill)
        assertFalse(webView.settings.saveFormData)
    }
}
