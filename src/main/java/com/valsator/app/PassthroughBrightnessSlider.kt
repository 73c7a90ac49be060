/*
 * Draws a vertical brightness slider next to a floating screen with OpenGL ES 3.0, and turns
 * vertical drags on it into brightness values on the shared PassthroughBrightnessManager. init
 * must run with a current GL context before render; it builds one shader program and one quad, and
 * the background, track and handle all reuse that quad with their own model matrices. A
 * component-type uniform picks each part's colour in the fragment shader. updateScreenPosition
 * supplies the centre and scale that both render and handleTouch use, so drawing and hit testing
 * line up. The handle's height is read from the manager on each frame; release frees the GL
 * objects.
 */
package com.valsator.app

import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.abs

// Constants
private const val LOG_TAG = "ValsaTor"
/**
 * Width and height are in slider-local units and are multiplied by screenScale in both render and
 * handleTouch, so at scale 2 the slider is 0.16 wide and 0.8 tall.
 */
private const val SLIDER_WIDTH = 0.08f       // Width of the slider track
private const val SLIDER_HEIGHT = 0.4f       // Height of the slider track
/**
 * Added after the screen's right edge (centre x plus half of screenScale) and not scaled, so a
 * screen at x=0 with scale 1 puts the slider centre at x=0.62.
 */
private const val SLIDER_OFFSET_FROM_SCREEN = 0.12f  // Offset from main screen (appears to the right)
private const val AUTO_HIDE_DELAY = 3000.0f    // Delay before hiding controls (milliseconds)
private const val FADE_IN_SPEED = 3.0f       // Speed of fade in animation
private const val FADE_OUT_SPEED = 2.0f      // Speed of fade out animation
private const val SLIDER_HANDLE_SIZE = 0.06f

private const val TOUCH_SENSITIVITY = 0.15f     // Touch sensitivity for dragging
/**
 * A drag covering the whole scaled slider height changes brightness by 2.0.
 */
private const val DRAG_SCALE = 2.0f             // Brightness change per unit of drag

// Colors (matching Quest interface)
private const val BACKGROUND_ALPHA = 0.7f
private const val HANDLE_ALPHA = 1.0f

// Rendering
private const val CORNER_RADIUS = 0.02f

/**
 * Quest-style brightness slider component for Passthrough Mode
 * Provides a vertical slider that appears to the right of the main screen
 */
class PassthroughBrightnessSlider(private val brightnessManager: PassthroughBrightnessManager) {

    // Rendering state
    private var sliderShaderProgram = 0
    /**
     * The buffer names are 0 until createSliderGeometry runs and again after release; release uses
     * this to skip deleting twice.
     */
    private var sliderVbo = 0
    private var sliderEbo = 0
    /**
     * These are client-side copies of the quad data uploaded to the VBO and EBO, and are dropped
     * in release.
     */
    private var sliderVertexBuffer: FloatBuffer? = null
    private var sliderIndexBuffer: ShortBuffer? = null
    private var sliderIndexCount = 0

    // Interaction state
    private var isVisible = false
    private var lastInteractionTime = 0f
    /**
     * Sent as uAlpha, where it multiplies the alpha of every fragment of all three parts.
     */
    private var currentAlpha = 0f
    private var targetAlpha = 0f
    /**
     * dragStartY and dragStartBrightness are captured once when a drag begins, and every later
     * move computes brightness from them. Moves therefore set an absolute value and do not add up
     * small steps.
     */
    private var isDragging = false
    private var dragStartY = 0f
    private var dragStartBrightness = 0f

    // Screen position
    private var screenPosition = floatArrayOf(0f, 0f, 0f)
    /**
     * Scales the slider's size and also counts as the screen's width when placing the slider past
     * its right edge.
     */
    private var screenScale = 1f

    // Matrices
    private val modelMatrix = FloatArray(16)
    private val viewProjectionMatrix = FloatArray(16)

    /**
     * Registered at construction, so no GL context is needed here. The listener only calls
     * updateHandlePosition, and render reads the brightness again on each frame.
     */
    init {
        brightnessManager.addListener(object : PassthroughBrightnessManager.BrightnessChangeListener {
            override fun onBrightnessChanged(newBrightness: Float) {
                updateHandlePosition()
            }
        })
    }

    /**
     * Needs a current GL ES 3 context. If the shader fails, sliderShaderProgram stays 0 and render
     * skips drawing, even though the geometry is still uploaded.
     */
    fun init() {
        compileSliderShader()
        createSliderGeometry()
        Log.d(LOG_TAG,"PassthroughBrightnessSlider: Initialized Quest-style slider, shader=" + sliderShaderProgram + ", vbo=" + sliderVbo)
    }

    /**
     * Both buffers are deleted in one call once either exists; GL ignores a zero name in the list.
     * Handles are zeroed afterwards, so a second call does nothing.
     */
    fun release() {
        if (sliderVbo != 0 || sliderEbo != 0) {
            GLES30.glDeleteBuffers(2, intArrayOf(sliderVbo, sliderEbo), 0)
            sliderVbo = 0
            sliderEbo = 0
        }

        if (sliderShaderProgram != 0) {
            GLES30.glDeleteProgram(sliderShaderProgram)
            sliderShaderProgram = 0
        }

        sliderVertexBuffer = null
        sliderIndexBuffer = null
    }

    /**
     * Values must be in the same space as the touch coordinates and the view-projection matrix
     * passed to render, because both derive the slider's centre from them.
     */
    fun updateScreenPosition(screenX: Float, screenY: Float, screenZ: Float, scale: Float) {
        screenPosition[0] = screenX
        screenPosition[1] = screenY
        screenPosition[2] = screenZ
        screenScale = scale
    }

    fun updateVisibility(userX: Float, userY: Float, deltaTime: Float) {
        // Temporarily force visibility for testing
        targetAlpha = 1.0f
        currentAlpha = 1.0f
        isVisible = true

        Log.d(LOG_TAG,"PassthroughBrightnessSlider: updateVisibility - forcing visible for testing")
    }

    /**
     * Returns true when the event is used. A down inside the bounds while idle starts a drag, and
     * an up while dragging ends it. A down while already dragging counts as a move, and any event
     * while idle that does not start a drag returns false.
     */
    fun handleTouch(touchX: Float, touchY: Float, isTouchDown: Boolean): Boolean {
        // Convert touch coordinates to slider space
        val sliderX = screenPosition[0] + 0.5f * screenScale + SLIDER_OFFSET_FROM_SCREEN
        // The slider is centred vertically on the screen's centre.
        val sliderY = screenPosition[1]

        // Calculate distance from slider center
        val distanceX = abs(touchX - sliderX)
        // With scale 1, the half height is 0.2 and the half width is 0.04. With the slider at
        // (0.62, 0), a touch at (0.65, 0.1) is inside.
        val halfHeight = screenScale * (SLIDER_HEIGHT * 0.5f)

        // Check if touch is within slider bounds
        val withinX = distanceX < (SLIDER_WIDTH * 0.5f) * screenScale
        // The Y test includes the edges, while the X test above is strict.
        val withinY = sliderY - halfHeight <= touchY && touchY <= sliderY + halfHeight

        // Start dragging; a move while dragging goes on from where the drag began
        if (isTouchDown && !isDragging && withinX && withinY) {
            isDragging = true
            dragStartY = touchY
            dragStartBrightness = brightnessManager.getBrightness()
            lastInteractionTime = 0f
            return true
        }

        // Stop dragging
        if (!isTouchDown && isDragging) {
            isDragging = false
            return true
        }

        // An up event with no drag in progress ends here as unhandled.
        if (!isDragging) return false

        // Calculate drag delta
        val dragDeltaY = touchY - dragStartY

        // Update brightness based on drag
        val brightnessDelta = -(dragDeltaY / (screenScale * SLIDER_HEIGHT)) * DRAG_SCALE
        // With scale 1 and a start brightness of 0.8, a touchY that rises by 0.1 gives
        // -(0.1/0.4)*2 = -0.5, which sets 0.3.
        brightnessManager.setBrightness(dragStartBrightness + brightnessDelta)

        lastInteractionTime = 0f
        return true
    }

    /**
     * The passed view-projection matrix is combined with a model matrix that moves the slider to
     * the screen's right side. That matrix scales x and y by screenScale and leaves depth
     * unchanged.
     */
    fun render(viewProjectionMatrix: FloatArray) {
        // Skipped while hidden, or when shader compilation or linking left the program at 0.
        if (!isVisible || sliderShaderProgram == 0) {
            Log.d(LOG_TAG,"PassthroughBrightnessSlider: Skipping render - visible=" + isVisible + ", shader=" + sliderShaderProgram)
            return
        }

        Log.d(LOG_TAG,"PassthroughBrightnessSlider: Rendering slider")

        GLES30.glUseProgram(sliderShaderProgram)
        // Blending is needed for the translucent background and track, and is left disabled after
        // the draw whatever state it had before.
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        // Calculate slider position (to the right of main screen)
        val sliderX = screenPosition[0] + screenScale * 0.5f + SLIDER_OFFSET_FROM_SCREEN
        val sliderY = screenPosition[1]

        // Setup model matrix
        Matrix.setIdentityM(modelMatrix, 0)
        // Translating before scaling keeps the slider's offset in unscaled units, while the parts
        // are sized around its own centre.
        Matrix.translateM(modelMatrix, 0, sliderX, sliderY, screenPosition[2])
        Matrix.scaleM(modelMatrix, 0, screenScale, screenScale, 1.0f)

        // Upload uniforms
        uploadSliderUniforms(viewProjectionMatrix, modelMatrix)

        // Render slider components
        renderSliderBackground()
        // Parts are drawn in this order so that later ones blend over earlier ones: the background
        // first, then the track, then the handle.
        renderSliderTrack()
        renderSliderHandle()

        GLES30.glDisable(GLES30.GL_BLEND)
    }

    fun isVisible(): Boolean = isVisible

    /**
     * Changes only targetAlpha and lastInteractionTime; render checks isVisible and draws with
     * currentAlpha.
     */
    fun setVisible(show: Boolean) {
        targetAlpha = if (show) 1.0f else 0.0f
        lastInteractionTime = if (show) 0.0f else 3.0f
    }

    // Shader implementation (matching Quest-style interface)
    private fun compileSliderShader() {
        Log.d(LOG_TAG,"PassthroughBrightnessSlider: Compiling slider shader")

        val vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, SLIDER_VERTEX_SHADER)
        val fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, SLIDER_FRAGMENT_SHADER)

        if (vertexShader == 0) {
            Log.e(LOG_TAG,"PassthroughBrightnessSlider: Vertex shader compilation failed")
            GLES30.glDeleteShader(fragmentShader)
            return
        }

        if (fragmentShader == 0) {
            Log.e(LOG_TAG,"PassthroughBrightnessSlider: Fragment shader compilation failed")
            GLES30.glDeleteShader(vertexShader)
            return
        }

        sliderShaderProgram = GLES30.glCreateProgram()
        if (sliderShaderProgram != 0) {
            GLES30.glAttachShader(sliderShaderProgram, vertexShader)
            GLES30.glAttachShader(sliderShaderProgram, fragmentShader)
            GLES30.glLinkProgram(sliderShaderProgram)

            val linkStatus = IntArray(1)
            GLES30.glGetProgramiv(sliderShaderProgram, GLES30.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                Log.e(LOG_TAG,"PassthroughBrightnessSlider: Shader linking failed: " + GLES30.glGetProgramInfoLog(sliderShaderProgram))
                GLES30.glDeleteProgram(sliderShaderProgram)
                sliderShaderProgram = 0
            } else {
                Log.d(LOG_TAG,"PassthroughBrightnessSlider: Shader compilation successful")
            }
        } else {
            Log.e(LOG_TAG,"PassthroughBrightnessSlider: Failed to create shader program")
        }

        // Once the shaders are attached and linked, deleting them only marks them; GL frees them
        // when the program is deleted.
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)
    }

    /**
     * The quad spans -0.5 to 0.5, so scaling it by a width and height gives exactly that size
     * centred at the origin. Its UVs run from 0 to 1 for the fragment shader's rounded-corner
     * maths.
     */
    private fun createSliderGeometry() {
        // Create a unit quad for rendering slider components
        val vertices = floatArrayOf(
            // Position (x,y,z), UV (u,v)
            -0.5f, -0.5f, 0.0f, 0.0f, 0.0f,
             0.5f, -0.5f, 0.0f, 1.0f, 0.0f,
             0.5f,  0.5f, 0.0f, 1.0f, 1.0f,
            -0.5f,  0.5f, 0.0f, 0.0f, 1.0f
        )

        // Two triangles with the same winding cover the quad through the shared diagonal 0 to 2.
        val indices = shortArrayOf(0, 1, 2,  // Triangle 1
                                 0, 2, 3)  // Triangle 2

        // GL reads from a direct, native-order buffer: 20 floats at 4 bytes each gives 80 bytes.
        // Position 0 is reset so the upload starts at the first value.
        sliderVertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply { put(vertices); position(0) }

        // Six 2-byte indices give 12 bytes.
        sliderIndexBuffer = ByteBuffer.allocateDirect(indices.size * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
            .apply { put(indices); position(0) }

        sliderIndexCount = indices.size

        val buffers = IntArray(2)
        GLES30.glGenBuffers(2, buffers, 0)
        sliderVbo = buffers[0]
        sliderEbo = buffers[1]

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, sliderVbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertices.size * 4, sliderVertexBuffer, GLES30.GL_STATIC_DRAW)

        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, sliderEbo)
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices.size * 2, sliderIndexBuffer, GLES30.GL_STATIC_DRAW)

        // Unbinding keeps later code from writing into these buffers by accident.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /**
     * Locations are looked up on each frame. GL ignores uniform calls with location -1, so a name
     * the linker removed causes no error.
     */
    private fun uploadSliderUniforms(vpMatrix: FloatArray, modelMatrix: FloatArray) {
        val uMVPLocation = GLES30.glGetUniformLocation(sliderShaderProgram, "uMVPMatrix")
        val uAlphaLocation = GLES30.glGetUniformLocation(sliderShaderProgram, "uAlpha")
        val uBrightnessLocation = GLES30.glGetUniformLocation(sliderShaderProgram, "uBrightness")
        val uCornerRadiusLocation = GLES30.glGetUniformLocation(sliderShaderProgram, "uCornerRadius")

        val mvpMatrix = FloatArray(16)
        // Computes vp times model. The vertex shader applies each part's uModelMatrix before this
        // product, so part sizes are set in slider-local units.
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0)

        GLES30.glUniformMatrix4fv(uMVPLocation, 1, false, mvpMatrix, 0)
        GLES30.glUniform1f(uAlphaLocation, currentAlpha)
        GLES30.glUniform1f(uBrightnessLocation, brightnessManager.getBrightness())
        GLES30.glUniform1f(uCornerRadiusLocation, CORNER_RADIUS)
    }

    private fun renderSliderBackground() {
        GLES30.glUniform1i(
            GLES30.glGetUniformLocation(sliderShaderProgram, "uComponentType"),
            0 // Background
        )

        // Sizes the background to the full 0.08 by 0.4 slider area.
        val backgroundMatrix = FloatArray(16)
        Matrix.setIdentityM(backgroundMatrix, 0)
        Matrix.scaleM(backgroundMatrix, 0, SLIDER_WIDTH, SLIDER_HEIGHT, 1.0f)

        GLES30.glUniformMatrix4fv(
            GLES30.glGetUniformLocation(sliderShaderProgram, "uModelMatrix"),
            1, false, backgroundMatrix, 0
        )

        renderSliderQuad()
    }

    private fun renderSliderTrack() {
        GLES30.glUniform1i(
            GLES30.glGetUniformLocation(sliderShaderProgram, "uComponentType"),
            1 // Track
        )

        // The track is 0.024 wide and 0.36 tall, thinner and a little shorter than the background.
        val trackWidth = SLIDER_WIDTH * 0.3f
        val trackHeight = SLIDER_HEIGHT * 0.9f

        val trackMatrix = FloatArray(16)
        Matrix.setIdentityM(trackMatrix, 0)
        Matrix.scaleM(trackMatrix, 0, trackWidth, trackHeight, 1.0f)

        GLES30.glUniformMatrix4fv(
            GLES30.glGetUniformLocation(sliderShaderProgram, "uModelMatrix"),
            1, false, trackMatrix, 0
        )

        renderSliderQuad()
    }

    private fun renderSliderHandle() {
        GLES30.glUniform1i(
            GLES30.glGetUniformLocation(sliderShaderProgram, "uComponentType"),
            2 // Handle
        )

        // Calculate handle position based on current brightness
        val normalizedBrightness = brightnessManager.getBrightness()
        // Brightness 0, 0.5 and 1 give y = -0.16, 0 and +0.16. This keeps the handle inside the
        // middle 80% of the 0.4 height.
        val handleYPos = (normalizedBrightness - 0.5f) * SLIDER_HEIGHT * 0.8f

        val handleMatrix = FloatArray(16)
        Matrix.setIdentityM(handleMatrix, 0)
        // Translating before scaling keeps the handle's offset from being shrunk by the 0.06
        // handle size.
        Matrix.translateM(handleMatrix, 0, 0.0f, handleYPos, 0.0f)
        Matrix.scaleM(handleMatrix, 0, SLIDER_HANDLE_SIZE, SLIDER_HANDLE_SIZE, 1.0f)

        GLES30.glUniformMatrix4fv(
            GLES30.glGetUniformLocation(sliderShaderProgram, "uModelMatrix"),
            1, false, handleMatrix, 0
        )

        renderSliderQuad()
    }

    /**
     * Binds the quad again before each draw because the buffers are unbound after every use. Each
     * vertex is 5 floats, a 20-byte stride, with UV starting 12 bytes in; offsets apply to the
     * bound VBO.
     */
    private fun renderSliderQuad() {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, sliderVbo)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, sliderEbo)

        val aPositionLocation = GLES30.glGetAttribLocation(sliderShaderProgram, "aPosition")
        val aUVLocation = GLES30.glGetAttribLocation(sliderShaderProgram, "aUV")

        GLES30.glEnableVertexAttribArray(aPositionLocation)
        GLES30.glVertexAttribPointer(aPositionLocation, 3, GLES30.GL_FLOAT, false, 5 * 4, 0)

        GLES30.glEnableVertexAttribArray(aUVLocation)
        GLES30.glVertexAttribPointer(aUVLocation, 2, GLES30.GL_FLOAT, false, 5 * 4, 3 * 4)

        // Draws 6 unsigned-short indices from offset 0 of the bound EBO.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, sliderIndexCount, GLES30.GL_UNSIGNED_SHORT, 0)

        GLES30.glDisableVertexAttribArray(aPositionLocation)
        GLES30.glDisableVertexAttribArray(aUVLocation)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }

    /**
     * Returns 0 on any failure, after logging the compiler's message and deleting the shader.
     * compileSliderShader checks for this 0.
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES30.glCreateShader(type)
        if (shader == 0) return 0

        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)

        val compileStatus = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            Log.e(LOG_TAG,"PassthroughBrightnessSlider: Shader compilation failed: " + GLES30.glGetShaderInfoLog(shader))
            GLES30.glDeleteShader(shader)
            return 0
        }

        return shader
    }

    private fun updateHandlePosition() {
        // Handle position is derived from the brightness while rendering
    }
}

// Simplified vertex shader for better compatibility
private const val SLIDER_VERTEX_SHADER = """#version 300 es
uniform mat4 uMVPMatrix;
uniform mat4 uModelMatrix;
in vec3 aPosition;
in vec2 aUV;
out vec2 vUV;
out vec2 vWorldPos;

void main() {
    vUV = aUV;
    vec4 worldPos = uModelMatrix * vec4(aPosition, 1.0);
    vWorldPos = worldPos.xy;
    gl_Position = uMVPMatrix * worldPos;
}"""

// Simplified fragment shader for better compatibility
private const val SLIDER_FRAGMENT_SHADER = """#version 300 es
precision mediump float;

uniform float uAlpha;
uniform float uBrightness;
uniform float uCornerRadius;
uniform int uComponentType; // 0=background, 1=track, 2=handle

in vec2 vUV;
in vec2 vWorldPos;
out vec4 fragColor;

void main() {
    vec2 center = vec2(0.5, 0.5);
    float dist = length(vUV - center);
    
    // Rounded rectangle calculation
    vec2 rectHalf = vec2(0.5, 0.5);
    vec2 uv = abs(vUV - center);
    vec2 cornerDist = uv - rectHalf + uCornerRadius;
    float cornerRadius = length(max(cornerDist, 0.0)) - uCornerRadius;
    float roundedAlpha = 1.0 - smoothstep(0.0, 0.02, cornerRadius);
    
    vec4 color = vec4(0.0);
    
    if (uComponentType == 0) {
        // Background - semi-transparent dark
        color = vec4(0.1, 0.1, 0.1, 0.7);
    } else if (uComponentType == 1) {
        // Track - subtle track line
        float trackAlpha = 1.0 - smoothstep(0.45, 0.5, abs(vUV.x - 0.5));
        color = vec4(0.3, 0.3, 0.3, trackAlpha * 0.5);
    } else if (uComponentType == 2) {
        // Handle - white, bright
        float handleGlow = 1.0 - smoothstep(0.0, 0.8, dist);
        color = vec4(0.9, 0.9, 0.9, 1.0);
        color.rgb += handleGlow * 0.1; // Subtle glow
    }
    
    // Apply rounded corners and overall alpha
    color.a *= roundedAlpha * uAlpha;
    fragColor = color;
}"""
