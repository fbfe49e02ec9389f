// Stand-in di Google Play services (servizio d'accesso; play-services-auth vuole Play services sul
// dispositivo, che nessuna macchina qui ha): solo ciò che DrivePlugin chiama.
package com.google.android.gms.auth.api.identity

import android.content.Context

object Identity {
    @JvmStatic
    fun getAuthorizationClient(context: Context) = AuthorizationClient(context)
}
