package com.ly.cloudpc.uuyc

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** UuServerClient against a real HTTP server: /uuyc → /list with 404 fallback, errors, bearer only to the LY host, token. */
class UuServerClientTest {
    private val server = MockWebServer().apply { start() }
    private val port get() = server.port
    private val client = UuServerClient("test-agent", lyHost = "127.0.0.1")

    @After
    fun stop() = server.shutdown()

    @Test
    fun uuycAddressIsRewrittenToListAndFallsBackOn404() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("no list"))
        server.enqueue(MockResponse().setBody("设备ID=a1\n验证码=77"))
        // Trace: " t x " is trimmed to "t x" and sent both as the form-encoded query token=t+x and
        // as X-Token. The address ending in /uuyc/ is asked as /api/uuyc/list first, then asked as
        // typed after the 404.
        val r = client.fetchList("http://127.0.0.1:$port/api/uuyc/", " t x ", "ly-tok")
        assertEquals(UuFetchResult.OkList(listOf(UuCode("a1", "77"))), r)
        val first = server.takeRequest()
        assertEquals("/api/uuyc/list?token=t+x", first.path)
        assertEquals("t x", first.getHeader("X-Token"))
        assertEquals("Bearer ly-tok", first.getHeader("Authorization"))
        assertEquals("test-agent", first.getHeader("User-Agent"))
        assertEquals("/api/uuyc/?token=t+x", server.takeRequest().path)
        // A query stays after the path, which gets the /list.
        server.enqueue(MockResponse().setBody("[]"))
        // An empty token adds no query, and the existing query is kept after /list.
        client.fetchList("http://127.0.0.1:$port/uuyc?region=cn", "", null)
        assertEquals("/uuyc/list?region=cn", server.takeRequest().path)
    }

    @Test
    fun httpErrorsAndUnreadableBodiesCarryMessageOrSnippet() {
        // An address not ending in /uuyc is asked once: its 404 is reported with a one-line snippet.
        server.enqueue(MockResponse().setResponseCode(404).setBody("Not\n  Found " + "x".repeat(300)))
        val notFound = client.fetchList("http://127.0.0.1:$port/codes", "", null) as UuFetchResult.Err
        assertEquals("服务器返回 HTTP 404", notFound.message)
        assertEquals("Not Found " + "x".repeat(190) + "…", notFound.body)
        // The path does not end in /uuyc, so there is no fallback request.
        assertEquals(1, server.requestCount)
        // A JSON message replaces the snippet.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"code":40101,"message":"请先登录"}"""))
        assertEquals(
            UuFetchResult.Err("服务器返回 HTTP 401：请先登录"),
            client.fetchList("http://127.0.0.1:$port/codes", "", null),
        )
        // A bodiless 403 gets a hint to log in or give a token, with an empty snippet.
        server.enqueue(MockResponse().setResponseCode(403))
        assertEquals(
            UuFetchResult.Err("服务器返回 HTTP 403，需要登录 LY 账号或填写访问令牌", ""),
            client.fetchList("http://127.0.0.1:$port/codes", "", null),
        )
        // An empty 200 body has nothing to parse, so it reports no devices with an empty snippet;
        // the short HTML below is kept whole as its snippet.
        server.enqueue(MockResponse().setBody(""))
        assertEquals(
            UuFetchResult.Err("返回内容里找不到 UU 设备", ""),
            client.fetchList("http://127.0.0.1:$port/codes", "", null),
        )
        server.enqueue(MockResponse().setBody("<html><body>Please sign in</body></html>"))
        assertEquals(
            UuFetchResult.Err("返回内容里找不到 UU 设备", "<html><body>Please sign in</body></html>"),
            client.fetchList("http://127.0.0.1:$port/codes", "", null),
        )
        // A scheme other than http or https is refused before any request.
        assertEquals(UuFetchResult.Err("服务器地址必须以 http:// 或 https:// 开头"), client.fetchList("ftp://h/uuyc", "", null))
    }

    @Test
    fun bearerGoesOnlyToTheLyHostAndTokenIsNotAddedTwice() {
        repeat(2) { server.enqueue(MockResponse().setBody("[]")) }
        // localhost is not the LY host, so no bearer is sent; the address already carries
        // token=mine, so "other" is not added.
        client.fetchList("http://localhost:$port/x?token=mine", "other", "ly-tok")
        val elsewhere = server.takeRequest()
        assertNull(elsewhere.getHeader("Authorization"))
        assertEquals("/x?token=mine", elsewhere.path)
        // With no lyHost no bearer is sent anywhere, and the token is joined to the existing query
        // with &.
        UuServerClient("test-agent", lyHost = null).fetchList("http://127.0.0.1:$port/x?a=1", "t", "ly-tok")
        val noLyHost = server.takeRequest()
        assertNull(noLyHost.getHeader("Authorization"))
        assertEquals("/x?a=1&token=t", noLyHost.path)
    }
}
