package com.lanmemex.uass

import com.lanmemex.uass.server.StandInServer

const val INVITE = "test-invite"

/**
 * One stand-in server a test JVM, on a free port; touched before anything touches [GuestAPI],
 * which connects to [localServerUrl] on first use.
 */
object TestServer {
    /**
     * Port 0 lets the system pick a free port.
     */
    private val server = StandInServer(0, setOf(INVITE)).start()

    init {
        // Set before GuestAPI's first use, which reads this url when it connects.
        localServerUrl = "http://localhost:${server.port}/api/p1"
    }

    /**
     * Calling this only forces the object's initialisation.
     */
    fun start() = Unit
}

fun uniqueLogin(prefix: String) = "$prefix-${System.nanoTime()}"

suspend fun registerUser(login: String = uniqueLogin("user"), password: String = "secret"): UserAccount {
    // Ensures the server is up before GuestAPI is touched.
    TestServer.start()
    val result = GuestAPI.register(login, password, INVITE, rounds = 10, testMode = true)
    return (result as RegistrationResult.OK).account
}
