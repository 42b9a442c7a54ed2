/*
 * Tests decodeAsJwtOrNull on tokens built here. token base64url-encodes a fixed header and the
 * given payload without padding and appends a placeholder signature part. A scope claim may be a
 * space-separated string or an array; without one, scopes is null.
 */
package com.zalsavel.android.auth

import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Base64

class JwtTest {

    private fun token(payload: String) = listOf("""{"alg":"none"}""", payload)
        .joinToString(".", postfix = ".sig") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    @Test
    fun scopesComeFromTheScopeClaim() {
        assertEquals(listOf("a:read", "b:write"), token("""{"scope":"a:read b:write"}""").decodeAsJwtOrNull()?.scopes)
        assertEquals(listOf("a:read"), token("""{"scope":["a:read"]}""").decodeAsJwtOrNull()?.scopes)
        assertNull(token("""{"sub":"u1"}""").decodeAsJwtOrNull()?.scopes)
    }

    @Test
    fun malformedTokensDecodeToNull() {
        assertNull("not-a-token".decodeAsJwtOrNull())
        // % is outside the base64url alphabet, so the middle part cannot be decoded.
        assertNull("a.%%%.c".decodeAsJwtOrNull())
    }
}
