// Stand-in di Google Play services (servizio d'accesso; play-services-auth vuole Play services sul
// dispositivo, che nessuna macchina qui ha): solo ciò che DrivePlugin chiama.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}
