// Stand-in del runtime Tauri (non servito): la base dei plug-in, creata con l'activity che li ospita.
package app.tauri.plugin

import android.app.Activity

open class Plugin(activity: Activity)
