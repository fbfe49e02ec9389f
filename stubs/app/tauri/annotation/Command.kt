// Stand-in del runtime Tauri (non servito): segna un comando di un plug-in, chiamato dal front end.
package app.tauri.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command
