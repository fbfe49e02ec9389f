// Stand-in dell'Android Keystore (hardware del dispositivo): un provider JCA "AndroidKeyStore" che
// tiene in memoria le chiavi AES. L'avvio e i test lo installano nel sandbox di Robolectric; l'app
// non lo nomina mai. nuovaImpronta() fa ciò che fa una nuova impronta registrata: le chiavi
// invalidate da essa non si aprono più (KeyPermanentlyInvalidatedException).
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Portachiavi : Provider("AndroidKeyStore", "1.0", "Android Keystore in memoria") {
    private val chiavi = HashMap<String, Chiave>()

    init {
        servizio("KeyStore", "AndroidKeyStore") { Archivio() }
        servizio("KeyGenerator", "AES") { Generatore() }
        // Il Cipher del JDK, a differenza di quello di Android, non riprova i provider dopo un init
        // fallito. La chiave invalidata si segnala già qui, nella scelta del provider, e il secondo
        // servizio resta per il nuovo tentativo con la chiave nuova.
        servizio("Cipher", "AES/GCM/NoPadding") { Cifrario() }
        servizio("Cipher", "AES/GCM") { Cifrario() }
    }

    private fun servizio(tipo: String, nome: String, crea: () -> Any) =
        putService(object : Service(this, tipo, nome, nome, null, null) {
            override fun newInstance(parametro: Any?) = crea()
            override fun supportsParameter(parametro: Any?): Boolean {
                if (parametro is Chiave && parametro.invalidata) throw KeyPermanentlyInvalidatedException()
                return parametro is Chiave
            }
        })

    /** Una nuova impronta registrata invalida le chiavi legate alle impronte. */
    fun nuovaImpronta() = chiavi.values.forEach { if (it.perImpronta) it.invalidata = true }

    /** La chiave resta nel portachiavi: fuori non ne escono i byte. */
    class Chiave(val byte: ByteArray, val perImpronta: Boolean) : SecretKey {
        var invalidata = false
        override fun getAlgorithm() = "AES"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    inner class Archivio : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chiavi[alias]
        override fun engineDeleteEntry(alias: String) { chiavi.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in chiavi
        override fun engineIsKeyEntry(alias: String) = alias in chiavi
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chiavi.keys.toList())
        override fun engineSize() = chiavi.size
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    inner class Generatore : KeyGeneratorSpi() {
        private lateinit var specifica: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            specifica = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineGenerateKey(): SecretKey {
            val byte = ByteArray(specifica.keySize / 8).also { SecureRandom().nextBytes(it) }
            return Chiave(byte, specifica.isInvalidatedByBiometricEnrollment)
                .also { chiavi[specifica.keystoreAlias] = it }
        }
    }

    /** AES/GCM del JDK sui byte della chiave, dopo i controlli del portachiavi. */
    inner class Cifrario : CipherSpi() {
        private lateinit var vero: Cipher

        override fun engineInit(modo: Int, key: Key, spec: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (key !is Chiave) throw InvalidKeyException("Chiave non del portachiavi")
            vero = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE")
            vero.init(modo, SecretKeySpec(key.byte, "AES"), spec, random)
        }
        override fun engineInit(modo: Int, key: Key, random: SecureRandom?) =
            engineInit(modo, key, null as AlgorithmParameterSpec?, random)
        override fun engineInit(modo: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
            engineInit(modo, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)
        override fun engineSetMode(mode: String) {}
        override fun engineSetPadding(padding: String) {}
        override fun engineGetBlockSize() = 16
        override fun engineGetOutputSize(inputLen: Int) = vero.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = vero.iv
        override fun engineGetParameters(): AlgorithmParameters? = vero.parameters
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int): ByteArray? = vero.update(input, offset, len)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int, output: ByteArray, outputOffset: Int) =
            vero.update(input, offset, len, output, outputOffset)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray = vero.doFinal(input, offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outputOffset: Int) =
            vero.doFinal(input, offset, len, output, outputOffset)
    }

    companion object {
        /** Mette un portachiavi nuovo, vuoto, davanti agli altri provider. */
        fun installa() = Portachiavi().also {
            Security.removeProvider("AndroidKeyStore")
            Security.insertProviderAt(it, 1)
        }
    }
}
