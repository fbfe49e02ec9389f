// Stand-in di Google Play services (servizio d'accesso; play-services-auth vuole Play services sul
// dispositivo, che nessuna macchina qui ha): solo ciò che DrivePlugin chiama.
package com.google.android.gms.auth.api.identity

class ClearTokenRequest(val token: String) {
    class Builder {
        private var token = ""

        fun setToken(token: String) = apply { this.token = token }

        fun build() = ClearTokenRequest(token)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
