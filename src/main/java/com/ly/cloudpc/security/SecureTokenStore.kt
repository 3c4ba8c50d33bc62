package com.ly.cloudpc.security

import android.content.Context
import android.util.Base64

/** 登录 token：经 [KeystoreCipher] 加密后存进私有 SharedPreferences。解不开（密钥丢失）按未登录处理。 */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("ly_cloudpc_secure", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY, null)?.let { enc ->
            runCatching { String(KeystoreCipher.decrypt(Base64.decode(enc, Base64.NO_WRAP)), Charsets.UTF_8) }.getOrNull()
        }
        set(value) {
            if (value == null) return clear()
            val enc = Base64.encodeToString(KeystoreCipher.encrypt(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
            prefs.edit().putString(KEY, enc).apply()
        }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "token"
    }
}
