/*
 * Two glow layer kinds, inner and outer, carrying no extra data.
 */
package com.valsator.app

enum class GlowLayerType {
    INNER,
    OUTER
}
