package app.klucze

/** Credenziali in attesa di essere salvate. */
data class DaSalvare(
    val dominio: String,
    val pacchetto: String,
    val utente: String,
    val password: String,
)
