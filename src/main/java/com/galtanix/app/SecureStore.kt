/*
 * Keeps named JSON objects in app-private shared preferences, each encrypted with AES-GCM under
 * one Android Keystore key created on first use. write gets a fresh IV from the cipher, binds the
 * entry name as additional authenticated data and stores IV and ciphertext together. read reverses
 * those steps, so an entry decrypts only under the name it was written with. read, write and
 * remove are synchronized on the instance and raise ApiError with code SECURE_STORAGE on failure.
 */
package com.galtanix.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("galtanix_secure", Context.MODE_PRIVATE)
    private val alias = "galtanix.session.aes.v1"

    /**
     * Reuses the key already stored under alias; only when none exists does it generate a GCM key
     * that requires randomized encryption, so encryption must let the keystore choose the IV.
     */
    private fun key(): SecretKey {
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keystore.getKey(alias, null) as? SecretKey
        if (existing != null) return existing
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    fun contains(name: String) = prefs.contains(name)

    @Synchronized
    fun read(name: String): JSONObject? {
        // A missing entry yields null; only a present but unreadable entry reaches the error
        // below.
        val stored = prefs.getString(name, null) ?: return null
        try {
            // Stored as "<iv>:<ciphertext>", both Base64; the entry name is bound as AAD.
            val parts = stored.split(":", limit = 2)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
            cipher.updateAAD(name.toByteArray())
            val plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)).toString(Charsets.UTF_8)
            return JSONObject(plain)
        } catch (_: Exception) {
            throw ApiError("SECURE_STORAGE", "Не удалось прочитать защищённые данные. Войдите заново; сохранённые операции не отправляйте повторно.")
        }
    }

    @Synchronized
    fun write(name: String, data: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a random one, read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(name.toByteArray())
        val encrypted = cipher.iv.encodeBase64() +
            ":" +
            cipher.doFinal(data.toString().toByteArray()).encodeBase64()
        // commit() writes synchronously and returns whether it succeeded.
        val saved = prefs.edit().putString(name, encrypted).commit()
        if (!saved) {
            throw ApiError("SECURE_STORAGE", "Не удалось сохранить запрос. Повторная отправка остановлена.")
        }
    }

    @Synchronized
    fun remove(name: String) {
        val removed = prefs.edit().remove(name).commit()
        if (!removed) {
            throw ApiError("SECURE_STORAGE", "Не удалось обновить защищённые данные.")
        }
    }

    private fun ByteArray.encodeBase64() = Base64.encodeToString(this, Base64.NO_WRAP)
}
