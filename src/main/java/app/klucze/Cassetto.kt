/*
 * Holds the process-wide autofill entries with an open flag and an expiry in epoch milliseconds.
 * valido expires them lazily when it is checked.
 */
package app.klucze

/**
 * Copia delle voci per l'autofill, valida finché il cassetto è aperto
 * e non è scaduto.
 */
object Cassetto {
    @Volatile var voci: List<VoceAutofill> = emptyList()
    @Volatile var aperto: Boolean = false
    @Volatile var scade: Long = 0

    /** Credenziali in attesa di essere salvate. */
    val daSalvare: MutableList<DaSalvare> = ArrayList()

    /** Svuota il cassetto e lo chiude. */
    fun svuota() {
        voci = emptyList()
        aperto = false
        scade = 0
    }

    /** Aperto E non scaduto: se è scaduto, lo svuota. */
    fun valido(): Boolean {
        // A scade of 0 means no expiry.
        if (aperto && scade > 0 && System.currentTimeMillis() > scade) svuota()
        return aperto
    }
}
