package com.lanmemex.uass

import net.sylerio.parsec.ParsecSession

/**
 * Completes the pending connection with the session once the connection to the parsec server is set up.
 */
internal class GuestAPISetupAction(val s: ParsecSession) : () -> Unit {
    /**
     * Callers suspended on GuestAPI.connection resume with this session.
     */
    override fun invoke() {
        GuestAPI.connection.complete(s)
    }
}
