/*
 * Holds the host, share name and login that SmbConnection uses to connect.
 */
package com.valsator.app

data class SmbConfig(
    val host: String,
    val share: String,
    val user: String,
    val pass: String,
    val domain: String = ""
)
