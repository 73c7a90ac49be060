/*
 * Defers a seat draw: invoking it calls the seat renderer with the view, projection and model
 * arrays it was built with.
 */
package com.valsator.app

class SeatRendererDrawCall(
    private val renderer: SeatRenderer,
    private val viewMatrix: FloatArray,
    private val projectionMatrix: FloatArray,
    private val model: FloatArray
) : () -> Unit {
    override fun invoke() {
        renderer.draw(viewMatrix, projectionMatrix, model)
    }
}
