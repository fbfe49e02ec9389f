package app.klucze

import android.view.autofill.AutofillId

/** I "posti da riempire" dentro al modulo che è sotto al dito. */
data class Campi(
    val utente: AutofillId?,
    val password: AutofillId?,
    val dominio: String,
    /** Chi sta dietro al modulo. */
    val pacchetto: String,
    /** Cosa c'è già scritto lì. */
    val valoreUtente: String = "",
    val valorePassword: String = "",
)
