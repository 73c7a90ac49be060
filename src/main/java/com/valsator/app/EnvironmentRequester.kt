/*
 * Forwards an environment name unchanged to the GL renderer's request method.
 */
package com.valsator.app

class EnvironmentRequester(
    private val renderer: GLRenderer
) : (String) -> Unit {
    override fun invoke(environment: String) {
        renderer.requestEnvironment(environment)
    }
}
