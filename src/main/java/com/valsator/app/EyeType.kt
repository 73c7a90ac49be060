package com.valsator.app

/**
 * Eye selector for a movie's native camera packing.
 */
enum class EyeType {
    /**
     * Declaration order fixes each value's ordinal.
     */
    HEAD,
    LEFT,
    RIGHT
}
