/*
 * Keys a server by its ip, port and name, joined with colons.
 */
package com.valsator.app

object ServerSignature : (AuraLinkServer) -> CharSequence {
    override fun invoke(it: AuraLinkServer): CharSequence {
    return "${it.ip}:${it.port}:${it.name}"
    }
}
