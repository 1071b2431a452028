/*
 * Gives the web layer set, get and remove on string values stored by key. set encrypts with a
 * fresh cipher and stores the IV followed by the ciphertext as Base64 under the key. get splits
 * the two apart again and decrypts. secretKey loads the keystore key by its alias and creates it
 * on first use, so earlier values stay readable while that key exists.
 */
package com.evtedor.training

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/** Keeps values AES-GCM encrypted in private preferences, under a key held by the Android keystore. */
@CapacitorPlugin(name = "SecureStorage")
class SecureStoragePlugin : Plugin() {
  @PluginMethod
  fun set(call: PluginCall) {
    val key = requireKey(call) ?: return
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, secretKey())
    // The keystore picks a random 12-byte IV when the cipher is initialised; storing it in front
    // of the ciphertext and tag lets get rebuild the parameters. A missing value is encrypted as
    // an empty string, giving 12 + 16 = 28 bytes.
    val sealed = cipher.iv + cipher.doFinal(call.getString("value", "")!!.toByteArray(Charsets.UTF_8))
    preferences().edit().putString(key, Base64.encodeToString(sealed, Base64.NO_WRAP)).apply()
    call.resolve()
  }

  @PluginMethod
  fun get(call: PluginCall) {
    val key = requireKey(call) ?: return
    // An unknown key answers value null rather than rejecting the call.
    val stored = preferences().getString(key, null)
      ?: return call.resolve(JSObject().put("value", JSONObject.NULL))
    val sealed = Base64.decode(stored, Base64.NO_WRAP)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // The first IV_BYTES bytes are the IV, and the tag is 128 bits long.
    cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, sealed, 0, IV_BYTES))
    // doFinal also checks the tag, so altered data throws instead of returning text.
    val value = String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES), Charsets.UTF_8)
    call.resolve(JSObject().put("value", value))
  }

  @PluginMethod
  fun remove(call: PluginCall) {
    val key = requireKey(call) ?: return
    preferences().edit().remove(key).apply()
    call.resolve()
  }

  private fun requireKey(call: PluginCall): String? {
    val key = call.getString("key")
    // An empty key counts as missing, so nothing is ever stored under an empty key.
    if (key.isNullOrEmpty()) {
      call.reject("Не указан ключ (key).")
      return null
    }
    return key
  }

  private fun preferences(): SharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

  private fun secretKey(): SecretKey {
    // load(null) opens the Android keystore, which needs no stream or password.
    val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
    (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
    // AES-256 in GCM mode without padding, matching TRANSFORMATION; the key may only encrypt and
    // decrypt.
    generator.init(
      KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build(),
    )
    return generator.generateKey()
  }

  companion object {
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "secure_storage"
    private const val PREFERENCES = "secure_storage"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
  }
}
