package com.lanmemex.uass

/**
 * What a password request's handler is given.
 */
class PasswordSpec(val password: String)
