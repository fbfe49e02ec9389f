// Stand-in del runtime Tauri (non servito): un oggetto JSON il cui put si lascia concatenare.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject() {
    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }

    /** Un valore null resta nella risposta come null JSON. */
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value ?: NULL) }
}
