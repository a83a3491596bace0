/*
 * Function object pairing a fixed sign-in message with the caught exception.
 */
package com.lanmemex.uass

private class SignInUnexpectedErrorPair(x: Exception): () -> Pair<String, Throwable> by {
    "unexpected error while loggin in" to x
}
