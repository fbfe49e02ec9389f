/*
 * Keeps one secret per bunch in this app's SharedPreferences, encrypted with an AES-GCM key from
 * the Android Keystore that works only after a strong biometric check. salva, leggi and dimentica
 * are the commands. salva and leggi find the key, set up a Cipher and pass it to chiediImpronta.
 * The prompt unlocks that cipher and hands it back through a callback, which then resolves or
 * rejects the call. Every bunch shares the single alias key, so when the key is invalidated or
 * deleted, all stored entries go with it.
 */
package app.klucze

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The same name is used for the Keystore alias and for the preferences file.
 */
private const val NOME = "klucze.biometria"

/**
 * Sblocca il bunch con l'impronta sul sensore del telefono.
 *
 * Come funziona in parole semplici: nel "portachiavi" del telefono (Android
 * Keystore) c'è una chiave fatta per lavorare SOLO quando tu confermi con
 * l'impronta. La password del bunch viene cifrata con quella chiave e il
 * risultato resta nelle preferenze del telefono, incomprensibile senza impronta.
 */
@TauriPlugin
class BiometriaPlugin(private val activity: Activity) : Plugin(activity) {

    private val alias = NOME
    private val preferenze: SharedPreferences by lazy {
        activity.getSharedPreferences(NOME, Context.MODE_PRIVATE)
    }

    /**
     * This only picks the language of the prompt's button and of the cancel message in salva. The
     * other messages are fixed.
     */
    private val italiano get() = Locale.getDefault().language == "it"

    /** C'è un sensore HARDWARE e l'utente ha già impronte registrate?
     *  (Conta solo la biometria forte, non le credenziali del telefono.) */
    private fun disponibile(): Boolean {
        // The Authenticators constants and canAuthenticate(int) need Android 11. On older devices
        // this returns false, so salva always rejects with "assente".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val manager = activity.getSystemService(BiometricManager::class.java) ?: return false
        return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    @Command
    fun stato(invoke: Invoke) {
        val si = disponibile()
        // tipo is "impronta" when strong biometrics are usable, and an empty string otherwise.
        invoke.resolve(JSObject().put("disponibile", si).put("tipo", if (si) "impronta" else ""))
    }

    /** La chiave conservata nel portachiavi Android; se manca e [crea] è vero, la genera. */
    private fun chiave(crea: Boolean): SecretKey? {
        // The AndroidKeyStore must be loaded with null before any entry can be read or deleted.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        // leggi passes false, so a missing key means "nothing stored" and no useless new key is
        // created.
        if (!crea) return null
        val generatore = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val specifica = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // A timeout of 0 makes every single use need its own authentication. That is why the
        // cipher must go through a BiometricPrompt.CryptoObject.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            specifica.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
        }
        generatore.init(specifica.build())
        return generatore.generateKey()
    }

    /** Si è cambiata un'impronta: la chiave non vale più. Pulizia. */
    private fun buttaTutto() {
        // A failure to delete the Keystore entry is ignored. The preferences are cleared either
        // way.
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            keyStore.deleteEntry(alias)
        } catch (e: Exception) {}
        // All bunches are cleared because every value was encrypted with the now unusable key.
        preferenze.edit().clear().apply()
    }

    /**
     * The fatto callback gets the unlocked cipher on success and null on the negative button or on
     * an error. onAuthenticationFailed is not overridden, so a finger that doesn't match leaves
     * the prompt open for another try.
     */
    private fun chiediImpronta(cipher: Cipher, motivo: String, fatto: (Cipher?) -> Unit) {
        // The prompt is built and shown on the UI thread, and its callbacks run on the main
        // executor.
        activity.runOnUiThread {
            val esecutore = activity.mainExecutor
            val prompt = BiometricPrompt.Builder(activity)
                .setTitle(activity.applicationInfo.loadLabel(activity.packageManager).toString())
                .setSubtitle(motivo)
                .setNegativeButton(
                    if (italiano) "Usa la password" else "Use the password",
                    esecutore,
                ) { _, _ -> fatto(null) }
            // This limits the prompt to strong biometrics, the same class the key demands.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                prompt.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            }
            prompt.build().authenticate(
                BiometricPrompt.CryptoObject(cipher),
                CancellationSignal(),
                esecutore,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(
                        result: BiometricPrompt.AuthenticationResult,
                    ) {
                        fatto(result.cryptoObject?.cipher)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        fatto(null)
                    }
                },
            )
        }
    }

    @Command
    fun salva(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgSalva::class.java)
        if (!disponibile()) {
            invoke.reject("Impronta non disponibile su questo telefono.", "assente")
            return
        }
        // Encrypt mode is set up without an IV, so the Keystore picks a fresh random one. It is
        // read back afterwards from sbloccato.iv.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            cipher.init(Cipher.ENCRYPT_MODE, chiave(true))
        } catch (e: KeyPermanentlyInvalidatedException) {
            // A newly enrolled fingerprint invalidates the key. Everything is wiped, a new key is
            // made, and init is tried once more. A second failure is not caught here.
            buttaTutto()
            cipher.init(Cipher.ENCRYPT_MODE, chiave(true))
        }
        chiediImpronta(cipher, arg.motivo) { sbloccato ->
            if (sbloccato == null) {
                invoke.reject(
                    if (italiano) "Impronta annullata: password non conservata."
                    else "Fingerprint cancelled: password not kept.",
                    "annullato",
                )
                return@chiediImpronta
            }
            try {
                // doFinal works only on the cipher that the successful prompt unlocked.
                val cifrato = sbloccato.doFinal(arg.segreto.toByteArray(Charsets.UTF_8))
                // The stored format is "base64(iv):base64(ciphertext)". The Base64 alphabet has no
                // ':' and NO_WRAP adds no newlines, so leggi can split the value into exactly two
                // parts.
                val valore = "${Base64.encodeToString(sbloccato.iv, Base64.NO_WRAP)}:" +
                    Base64.encodeToString(cifrato, Base64.NO_WRAP)
                preferenze.edit().putString(arg.bunch, valore).apply()
                invoke.resolve(JSObject())
            } catch (e: Exception) {
                invoke.reject("Non riesco a conservare la password: " + e.javaClass.simpleName, "errore")
            }
        }
    }

    @Command
    fun leggi(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgLeggi::class.java)
        // A value stored without the key, or a key without a value, both count as "manca".
        val salvato = preferenze.getString(arg.bunch, null)
        val key = chiave(false)
        if (salvato == null || key == null) {
            invoke.reject("manca", "manca")
            return
        }
        val pezzi = salvato.split(":")
        // A value that doesn't split into exactly two parts is dropped as unreadable.
        if (pezzi.size != 2) {
            preferenze.edit().remove(arg.bunch).apply()
            invoke.reject("manca", "manca")
            return
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            val iv = Base64.decode(pezzi[0], Base64.NO_WRAP)
            // The 128-bit tag length matches the Keystore's default for GCM encryption, which
            // salva uses.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        } catch (e: KeyPermanentlyInvalidatedException) {
            buttaTutto()
            invoke.reject("manca", "manca")
            return
        }
        chiediImpronta(cipher, arg.motivo) { sbloccato ->
            if (sbloccato == null) {
                // Cancelling resolves with a null secret instead of rejecting, so the caller can
                // fall back to typing the password.
                invoke.resolve(JSObject().put("segreto", null as String?))
                return@chiediImpronta
            }
            try {
                val testo = String(sbloccato.doFinal(Base64.decode(pezzi[1], Base64.NO_WRAP)), Charsets.UTF_8)
                invoke.resolve(JSObject().put("segreto", testo))
            } catch (e: Exception) {
                // A failed decryption, such as a tag mismatch, deletes only this bunch's entry.
                preferenze.edit().remove(arg.bunch).apply()
                invoke.reject("manca", "manca")
            }
        }
    }

    @Command
    fun dimentica(invoke: Invoke) {
        val arg = invoke.parseArgs(ArgDimentica::class.java)
        val edit = preferenze.edit()
        // arg.bunch is a collection of names, and each one has its entry removed in a single edit.
        for (bunch in arg.bunch) edit.remove(bunch)
        edit.apply()
        // apply updates the in-memory map at once, so all already reflects the removals. When
        // nothing is left, the key is deleted and the next salva makes a new one.
        if (preferenze.all.isEmpty()) {
            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                keyStore.deleteEntry(alias)
            } catch (e: Exception) {}
        }
        invoke.resolve(JSObject())
    }
}
