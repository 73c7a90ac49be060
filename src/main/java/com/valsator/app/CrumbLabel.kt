/*
 * Stateless singleton function returning a string pair's second element; the first is ignored.
 */
package com.valsator.app

internal object CrumbLabel : (Pair<String, String>) -> CharSequence {
    override fun invoke(crumb: Pair<String, String>) = crumb.second
}
