// Stand-in di Google Play services (servizio d'accesso; play-services-auth vuole Play services sul
// dispositivo, che nessuna macchina qui ha): solo ciò che DrivePlugin chiama.
// Un compito già concluso con successo: gli ascoltatori girano subito.
package com.google.android.gms.tasks

class Task<T>(private val risultato: T) {
    fun addOnSuccessListener(ascoltatore: OnSuccessListener<T>) = apply { ascoltatore.onSuccess(risultato) }

    fun addOnFailureListener(@Suppress("UNUSED_PARAMETER") ascoltatore: OnFailureListener) = this

    fun addOnCompleteListener(ascoltatore: OnCompleteListener<T>) = apply { ascoltatore.onComplete(this) }
}
