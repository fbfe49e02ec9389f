// Stand-in di Google Play services (servizio d'accesso; play-services-auth vuole Play services sul
// dispositivo, che nessuna macchina qui ha): solo ciò che DrivePlugin chiama.
// Consensi e token restano nelle preferenze del dispositivo; la schermata di consenso, se concede,
// risponde con l'intent con cui è stata aperta.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import java.util.UUID

class AuthorizationClient(private val context: Context) {
    private val dispositivo = context.getSharedPreferences("gms.autorizzazioni", Context.MODE_PRIVATE)

    /** Un token se l'account ("" = quello del dispositivo) ha già concesso gli ambiti, se no la schermata di consenso. */
    fun authorize(richiesta: AuthorizationRequest): Task<AuthorizationResult> {
        val account = richiesta.account?.name.orEmpty()
        val ambiti = richiesta.requestedScopes.map { it.scopeUri }
        if (concessi(account).containsAll(ambiti)) return Task(AuthorizationResult(token(account), null))
        val consenso = Intent("com.google.android.gms.auth.CONSENSO", Uri.fromParts("account", account, null))
            .putStringArrayListExtra("ambiti", ArrayList(ambiti))
        return Task(AuthorizationResult(null, PendingIntent.getActivity(context, 0, consenso,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)))
    }

    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        val account = data?.data?.schemeSpecificPart ?: throw ApiException("Consenso non dato")
        dispositivo.edit().putStringSet("ambiti:$account",
            concessi(account) + data.getStringArrayListExtra("ambiti").orEmpty()).apply()
        return AuthorizationResult(token(account), null)
    }

    fun clearToken(richiesta: ClearTokenRequest): Task<Void?> {
        val modifica = dispositivo.edit()
        dispositivo.all.filterValues { it == richiesta.token }.keys.forEach { modifica.remove(it) }
        modifica.apply()
        return Task(null)
    }

    private fun concessi(account: String) = dispositivo.getStringSet("ambiti:$account", null).orEmpty()

    /** Il token in corso dell'account, o uno nuovo. */
    private fun token(account: String): String = dispositivo.getString("token:$account", null)
        ?: UUID.randomUUID().toString().also { dispositivo.edit().putString("token:$account", it).apply() }
}
