// Stand-in di Google Play services (servizio d'accesso; play-services-auth vuole Play services sul
// dispositivo, che nessuna macchina qui ha): solo ciò che DrivePlugin chiama.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import com.google.android.gms.common.api.Scope

class AuthorizationRequest(val requestedScopes: List<Scope>, val account: Account?) {
    class Builder {
        private var ambiti = emptyList<Scope>()
        private var account: Account? = null

        fun setRequestedScopes(ambiti: List<Scope>) = apply { this.ambiti = ambiti }

        fun setAccount(account: Account) = apply { this.account = account }

        fun build() = AuthorizationRequest(ambiti, account)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
