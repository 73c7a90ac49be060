package com.valsator.app

import android.graphics.RectF

/**
 * A tappable / draggable region recorded for a laid-out control, used for
 * hit testing on touch events.
 */
internal data class HitRegion(
    val rect: RectF,
    val kind: HitKind,
    val effectIndex: Int = -1,
    val sliderId: SliderId? = null,
    val toggleId: ToggleId? = null,
    // For sliders: where the track runs horizontally, so we can convert a
    // touch X into a normalised value.
    val sliderTrack: RectF? = null
)
