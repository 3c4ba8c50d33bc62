/*
 * Models user-facing failures as a sealed AppError with a stable code, a title, a message for the
 * user, a retryable flag and optional technical detail. Each subclass fixes these in its
 * constructor, and some derive them from arguments such as an HTTP status, a business code or a
 * holder name. toLogString turns any error into a short pipe-separated line for logs. ProbeClue
 * wraps an existing error, adds a hint to its message and keeps its other fields.
 */
package com.ly.cloudpc.util

/**
 * The class is sealed, so a when over AppError can handle every subclass. userMessage is what the
 * user sees, and technical stays separate from it in every subclass.
 */
sealed class AppError(
  val code: String,
  val title: String,
  val userMessage: String,
  val retryable: Boolean,
  val technical: String? = null,
) {
  /**
   * Builds code|title and appends |technical only when it is not null. For example,
   * Network("refused") gives E_NET|网络不可用|refused. userMessage is never part of the log line.
   */
  fun toLogString(): String = buildString {
    append(code)
    append('|')
    append(title)
    technical?.let {
      append('|')
      // Keeps at most the first 200 characters of technical so a long response body cannot bloat
      // the log line; shorter text passes unchanged.
      append(it.take(200))
    }
  }

  /** 无网络 / 连接失败。 */
  class Network(technical: String?) : AppError(
    code = "E_NET", title = "网络不可用",
    userMessage = "无法连接服务器，请检查 Wi-Fi 或移动数据后重试。",
    retryable = true, technical = technical,
  )
  /**
   * Like Network, a timeout is retryable and keeps the caller's technical detail.
   */
  class Timeout(technical: String?) : AppError(
    code = "E_TIMEOUT", title = "请求超时",
    userMessage = "服务器响应超时，请稍后重试。",
    retryable = true, technical = technical,
  )
  /** 登录态失效 */
  class Unauthorized(technical: String?) : AppError(
    code = "E_AUTH", title = "登录状态失效",
    userMessage = "登录已过期，请重新登录。",
    retryable = false, technical = technical,
  )
  /** 无此资产访问权限 */
  class Forbidden(technical: String?) : AppError(
    code = "E_FORBIDDEN", title = "无权访问",
    userMessage = "当前账号没有这台云电脑的使用权限，请联系管理员。",
    retryable = false, technical = technical,
  )
  /**
   * 云电脑尚未就绪，detail 直接作为用户提示。
   * retryable = true：提供重试。
   */
  class PcNotReady(val detail: String) : AppError(
    code = "E_PC_NOT_READY", title = "云电脑尚未就绪",
    userMessage = detail, retryable = true,
  )
  /**
   * 这台云电脑正被别人占用。
   * holder = 占用者名称，为空时显示「其他用户」。
   */
  class MachineBusy(val holder: String? = null, val retryAfterSeconds: Int = 90, technical: String? = null) : AppError(
    code = "E_BUSY", title = "云电脑使用中",
    userMessage = "这台云电脑正被 ${holder ?: "其他用户"} 使用，同一时刻只允许一个人连接。" +
      "若对方已退出，最迟 $retryAfterSeconds 秒后可再试。",
    retryable = false, technical = technical,
  )
  /** 邮箱或密码错误。 */
  class LoginFailed(technical: String?) : AppError(
    code = "E_LOGIN", title = "登录失败",
    userMessage = "邮箱或密码不正确。",
    retryable = false, technical = technical,
  )
  /**
   * retryable is true for any 5xx status or 429. For example, 503 and 429 give true and 404 gives
   * false. The message shows the status number in parentheses.
   */
  class Server(val httpStatus: Int, val bizCode: Int? = null, technical: String? = null) : AppError(
    code = "E_SERVER", title = "服务器错误",
    userMessage = "服务器暂时不可用（$httpStatus），已自动重试仍未成功。",
    retryable = httpStatus >= 500 || httpStatus == 429, technical = technical,
  )
  /**
   * A generic failure with a fixed message. Unlike most other subclasses, it is marked retryable.
   */
  class Unknown(technical: String?) : AppError(
    code = "E_UNKNOWN", title = "连接失败",
    userMessage = "发生未知错误，请稍后重试。",
    retryable = true, technical = technical,
  )

  /**
   * 后端拒绝了本次提交；42901 表示提交过于频繁。retryable = false。
   */
  class SubmitRejected(
    val bizCode: Int,
    message: String,
    val retryAfterSeconds: Int?,
    val fieldErrors: Map<String, String>,
    technical: String?,
  ) : AppError(
    code = if (bizCode == 42901) "E_SUBMIT_COOLDOWN" else "E_SUBMIT",
    title = if (bizCode == 42901) "提交太频繁" else "提交没有成功",
    userMessage = message,
    retryable = false,
    technical = technical,
  ) {
    /** 40304：该功能在服务端不可用。 */
    val featureDisabled: Boolean get() = bizCode == 40304
  }

  /** 服务器返回的连接信息缺少字段。 */
  class IncompleteCredential(val missing: List<String>) : AppError(
    code = "E_CRED_INCOMPLETE", title = "连接信息不完整",
    userMessage = "服务器返回的信息缺少：${missing.joinToString("、")}。" +
      "请联系管理员检查主机配置。",
    retryable = false,
  )

  /** 远程桌面认证被 Windows 拒绝。 */
  class RdpAuthFailed(technical: String?) : AppError(
    code = "E_RDP_AUTH", title = "远程桌面认证失败",
    userMessage = "Windows 拒绝了这组账号密码，可能是密码已被修改。请重新获取凭据后再试。",
    retryable = false, technical = technical,
  )

  /** 没有可用的远程桌面客户端。 */
  class EngineUnavailable : AppError(
    code = "E_NO_ENGINE", title = "缺少远程桌面组件",
    userMessage = "未找到可用的远程桌面客户端。请安装 Microsoft 远程桌面，" +
      "或使用内置连接引擎的版本。",
    retryable = false,
  )

  /** 服务器证书校验失败，连接已中断。 */
  class CertificateInvalid(technical: String?) : AppError(
    code = "E_TLS", title = "安全连接校验失败",
    userMessage = "服务器证书校验未通过，已中断连接以保护账号安全。",
    retryable = false, technical = technical,
  )

  /** 携带服务端文案的账号相关提示。 */
  class AccountNotice(message: String, technical: String? = null) : AppError(
    code = "E_ACCOUNT", title = "操作未完成",
    userMessage = message, retryable = false, technical = technical,
  )

  /** 在原错误的用户提示后附加探测线索，其余字段沿用原错误。 */
  class ProbeClue(original: AppError, probeHint: String) : AppError(
    code = original.code,
    title = original.title,
    userMessage = original.userMessage + "\n\n探测线索：" + probeHint,
    retryable = original.retryable,
    technical = original.technical,
  )
}
