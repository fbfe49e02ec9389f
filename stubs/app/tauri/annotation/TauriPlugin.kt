// Stand-in del runtime Tauri (non servito): segna una classe plug-in.
package app.tauri.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin
