/*
 * Stateless singleton function returning an AuraNode's name, matching the transform shape
 * joinToString accepts.
 */
package com.valsator.app

internal object AuraLinkNameSelector : (AuraNode) -> CharSequence {
    override fun invoke(n: AuraNode) = n.name
}
