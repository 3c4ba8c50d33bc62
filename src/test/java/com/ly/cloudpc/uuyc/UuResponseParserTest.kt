package com.ly.cloudpc.uuyc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** JSON first (status "code" fields skipped, nested items, de-duplicated), then text, then loose bodies. */
class UuResponseParserTest {

    @Test
    fun jsonBodiesGiveTheirCodesAndSkipStatusFields() {
        val body = """{"code":200,"msg":"ok","id":"req-9","data":{"items":[
            {"device_id":"dev-1","code":"4821","name":"书房","expires_at":1893456000000,"controlled_login":"yes"},
            {"deviceId":"dev-2","verify_code":"200"},
            {"wrap":{"device_id":"dev-1","code":"4821","name":"重复"}}]}}"""
        assertEquals(
            listOf(
                UuCode("dev-1", "4821", controlledLogin = true, expiresAt = 1893456000L, name = "书房"),
                UuCode("dev-2", "200"),
            ),
            UuResponseParser.parseList("\uFEFF" + body),
        )
        // {"code":"200"} with no message is a code, not a status.
        assertEquals(listOf(UuCode("d", "200")), UuResponseParser.parseList("""{"uid":"d","code":"200"}"""))
        // Valid JSON without codes is an empty list, not a text fallback; an empty body is null.
        assertEquals(emptyList<UuCode>(), UuResponseParser.parseList("""{"code":0,"message":"ok","data":[]}"""))
        assertNull(UuResponseParser.parseList(" \n "))
    }

    @Test
    fun textAndLooseBodies() {
        assertEquals(
            listOf(UuCode("abc123", "889900", controlledLogin = false, expiresAt = 1700000000L)),
            UuResponseParser.parseList("code: 0\n设备ID: abc123\r\n验证码 = \"889900\"\ncontrolled_login=yes\nexpires=1700000000000"),
        )
        // One line of several pairs: the last non-status value of the first name found wins.
        assertEquals(
            listOf(UuCode("dev-9", "5566")),
            UuResponseParser.parseList("deviceId: dev-9, verify_code: 0, verify_code: 5566"),
        )
        assertEquals(listOf(UuCode("abc123", "9876")), UuResponseParser.parseList("abc123 9876"))
        assertNull(UuResponseParser.parseList("<html>not found here</html>"))
    }
}
