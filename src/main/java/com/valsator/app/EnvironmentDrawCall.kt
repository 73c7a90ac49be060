/*
 * Holds a renderer and its view, projection and model arrays, passing all three to draw whenever
 * invoked.
 */
package com.valsator.app

class EnvironmentDrawCall(
    private val renderer: EnvironmentRenderer,
    private val viewMatrix: FloatArray,
    private val projectionMatrix: FloatArray,
    private val model: FloatArray
) : () -> Unit {
    override fun invoke() {
        renderer.draw(viewMatrix, projectionMatrix, model)
    }
}
