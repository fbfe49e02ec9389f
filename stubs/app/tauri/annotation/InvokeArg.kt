// Stand-in del runtime Tauri (non servito): segna una classe di argomenti, riempita dal JSON della chiamata.
package app.tauri.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class InvokeArg
