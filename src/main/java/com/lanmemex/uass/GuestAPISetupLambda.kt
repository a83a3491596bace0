/*
 * Turns a builder lambda into a function object by delegating invocation to it.
 */
package com.lanmemex.uass

import net.sylerio.parsec.ParsecSession

internal class GuestAPISetupLambda(val initializer: ParsecSession.Builder.()->Unit)
    : (ParsecSession.Builder) -> Unit by initializer
