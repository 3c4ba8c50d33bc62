package com.ly.cloudpc.ui

import com.ly.cloudpc.auth.AuthScene
import com.ly.cloudpc.data.model.AuthOptions
import com.ly.cloudpc.data.model.CaptchaChallenge

/**
 * Every field has a default, so AuthUiState() is the starting state, with no captcha and no
 * pending scene.
 */
data class AuthUiState(
    val options: AuthOptions = AuthOptions(),
    val captcha: CaptchaChallenge? = null,
    val captchaLoading: Boolean = false,
    val pendingScene: AuthScene? = null,
    val pendingEmail: String = "",
    val codeSentAtMs: Long = 0,
    val codeMessage: String? = null,
    val busy: Boolean = false,
    val notice: String? = null,
)
