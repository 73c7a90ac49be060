/*
 * Wraps one environment draw as a no-argument function that replays the stored renderer and
 * matrices on each call.
 */
package com.valsator.app

class EnvironmentDrawAction(
    private val renderer: EnvironmentRenderer,
    private val viewMatrix: FloatArray,
    private val projectionMatrix: FloatArray,
    private val model: FloatArray
) : () -> Unit {
    override fun invoke() {
        renderer.draw(viewMatrix, projectionMatrix, model)
    }
}
