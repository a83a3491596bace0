/*
 * Function object building the message text for an unexpected ApiException.
 */
package com.lanmemex.uass

import com.lanmemex.uass.shared.ApiException

private class SignInUnexpectedApiError(x: ApiException): () -> String by {
    "Unexpected API error: $x"
}
