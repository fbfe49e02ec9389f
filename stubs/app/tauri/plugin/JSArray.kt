// Stand-in del runtime Tauri (non servito): un array JSON.
package app.tauri.plugin

import org.json.JSONArray

class JSArray : JSONArray()
