/*
 * What the error overlay shows: nothing, the offline screen for a network failure or an HTTP
 * error status, or the security screen for an SSL error.
 */
package com.example.ui

enum class WebErrorType {
    NONE,
    NETWORK_ERROR,
    SSL_ERROR,
    HTTP_ERROR,
}
