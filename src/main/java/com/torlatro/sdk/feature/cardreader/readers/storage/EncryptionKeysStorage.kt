package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The channel key each paired reader shares with this device, under the reader's tag. Keys are
 * kept encrypted with a key derived from the storage password.
 */
internal interface EncryptionKeysStorage {
    /** The channel cipher of the reader with [tag]; null when no key is stored for it. */
    fun encryption(tag: String): ChannelEncryption?

    fun store(tag: String, key: ByteArray)

    companion object {
        fun create(context: Context, password: String): EncryptionKeysStorage =
            EncryptionKeysStorageImpl(context.getSharedPreferences("readers-keys", Context.MODE_PRIVATE), password)
    }
}

private class EncryptionKeysStorageImpl(
    private val preferences: SharedPreferences,
    password: String,
) : EncryptionKeysStorage {

    private val storageKey by lazy {
        val salt = preferences.getString(SALT, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: ByteArray(16).also {
                SecureRandom().nextBytes(it)
                preferences.edit().putString(SALT, Base64.encodeToString(it, Base64.NO_WRAP)).apply()
            }
        val spec = PBEKeySpec(password.toCharArray(), salt, 10_000, 256)
        SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded, "AES")
    }

    override fun encryption(tag: String): ChannelEncryption? {
        val stored = preferences.getString(KEY_PREFIX + tag, null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, storageKey, GCMParameterSpec(128, stored, 0, 12))
        return AesChannelEncryption(cipher.doFinal(stored, 12, stored.size - 12))
    }

    override fun store(tag: String, key: ByteArray) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, storageKey)
        val stored = cipher.iv + cipher.doFinal(key)
        preferences.edit().putString(KEY_PREFIX + tag, Base64.encodeToString(stored, Base64.NO_WRAP)).apply()
    }

    private companion object {
        const val SALT = "salt"
        const val KEY_PREFIX = "key:"
    }
}

/**
 * The reader channel's cipher: AES in counter mode from a zero counter for each message, so
 * output has the input's size and both ends agree without sending a counter.
 */
internal class AesChannelEncryption(key: ByteArray) : ChannelEncryption {
    private val key = SecretKeySpec(key, "AES")

    private fun run(mode: Int, input: ByteArray, output: ByteArray) {
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(mode, key, IvParameterSpec(ByteArray(16)))
        cipher.doFinal(input, 0, input.size, output, 0)
    }

    override fun encrypt(input: ByteArray, output: ByteArray) = run(Cipher.ENCRYPT_MODE, input, output)

    override fun decrypt(input: ByteArray, output: ByteArray) = run(Cipher.DECRYPT_MODE, input, output)
}
