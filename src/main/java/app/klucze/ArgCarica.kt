package app.klucze

import app.tauri.annotation.InvokeArg

/** Voci in chiaro da passare al servizio per il riempimento, con la scadenza. */
@InvokeArg
class ArgCarica {
    var voci: Array<ArgVoce> = emptyArray()
    /**
     * proroga overwrites scade only while Cassetto.aperto is true.
     */
    var scade: Long = 0
}
