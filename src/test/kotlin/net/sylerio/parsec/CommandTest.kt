/*
 * Checks how Command.unpackResult turns a packed ParsecResult into a value or an exception. A
 * result is decoded as the type asked for. An error whose code names an ErrorCode becomes an
 * ApiException with that code and text. Any other code becomes a ParsecRemoteException that keeps
 * the raw code. A result with neither part raises a ParsecException.
 */
package net.sylerio.parsec

import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import net.sylerio.boss_serialization_mp.BossEncoder
import net.sylerio.boss_serialization_mp.BossStruct
import net.sylerio.boss_serialization_mp.bossStructOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CommandTest {

    /**
     * Encodes the ParsecResult to bytes the way an answer arrives over the wire, so unpackResult
     * is tested on packed input.
     */
    private fun packed(result: BossStruct? = null, error: ParsecError? = null) =
        BossEncoder.encode(ParsecResult(result, error))

    @Test
    fun `unpackResult gives the result or raises the remote error`() {
        assertEquals(true, Command.unpackResult<BossStruct>(packed(bossStructOf("ok" to true)))["ok"])

        val known = assertFailsWith<ApiException> {
            Command.unpackResult<BossStruct>(packed(error = ParsecError("NOT_FOUND", "no such thing")))
        }
        assertEquals(ErrorCode.NOT_FOUND, known.code)
        assertEquals("no such thing", known.text)

        val unknown = assertFailsWith<ParsecRemoteException> {
            Command.unpackResult<BossStruct>(packed(error = ParsecError("SOMETHING_ELSE", "odd")))
        }
        assertEquals("SOMETHING_ELSE", unknown.code)

        assertFailsWith<ParsecException> { Command.unpackResult<BossStruct>(packed()) }
    }
}
