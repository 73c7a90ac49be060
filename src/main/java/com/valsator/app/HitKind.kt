package com.valsator.app

/** What sort of control a hit region represents. */
internal enum class HitKind { EFFECT, SLIDER, TOGGLE }
