/*
 * Immutable state for the authentication screen: the login options, an optional captcha challenge,
 * the sending and busy flags, the pending scene and email, and the user-facing message and notice.
 */
package com.ly.cloudpc.ui

import com.ly.cloudpc.auth.AuthScene
import com.ly.cloudpc.data.model.AuthOptions
import com.ly.cloudpc.data.model.CaptchaChallenge

data class AuthUiState(
    val authOptions: AuthOptions = AuthOptions(),
    val captcha: CaptchaChallenge? = null,
    val sending: Boolean = false,
    val pendingScene: AuthScene? = null,
    val pendingEmail: String = "",
    val resendAt: Long = 0,
    val message: String? = null,
    val busy: Boolean = false,
    val notice: String? = null,
)
