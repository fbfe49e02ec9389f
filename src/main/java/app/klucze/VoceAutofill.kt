package app.klucze

/** Una voce del Bunch aperto, in chiaro, per il servizio autofill. */
data class VoceAutofill(
    val nome: String,
    val utente: String,
    val password: String,
    val host: String,
)
