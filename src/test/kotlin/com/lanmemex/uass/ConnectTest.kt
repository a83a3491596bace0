/*
 * Checks that GuestAPI opens its server session on first use and that commands travel under the
 * session's TSK. After the TSK is cleared, the next command negotiates a different key. An unknown
 * command comes back as an ApiException with UNKNOWN_COMMAND.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.ApiException
import com.lanmemex.uass.shared.ErrorCode
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.boss_serialization_mp.BossStruct
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConnectTest {

    init {
        TestServer.start()
    }

    @Test
    fun `connects on first use and sends commands through the session TSK`() = runBlocking<Unit> {
        val session = withTimeout(30_000) { GuestAPI.connection.await() }
        assertTrue(GuestAPI.isValidInviteCode(INVITE))

        val tsk = session.getTSKOrException()
        // Clearing forces the next call to negotiate a fresh TSK, so the key read afterwards must
        // differ from the one saved here.
        session.clearTSK()
        assertFalse(GuestAPI.isValidInviteCode("no-such-code"))
        assertFalse(tsk.contentEquals(session.getTSKOrException()))

        val e = assertFailsWith<ApiException> { session.call("NO_SUCH_COMMAND", BossStruct.EMPTY) }
        assertEquals(ErrorCode.UNKNOWN_COMMAND, e.code)
    }
}
