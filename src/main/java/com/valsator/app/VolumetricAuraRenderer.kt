package com.valsator.app

import android.opengl.GLES30
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Volumetric Aura Renderer
 * 
 * Renders light emitters around the screen (top/bottom/left/right)
 * with distance-based falloff to create a "light window" effect.
 * 
 * The light is white; no colour is sampled.
 */
class VolumetricAuraRenderer {
    
    companion object {
        private const val LOG_TAG = "ValsaTor"
        
        // Emitter positioning
        private const val SCREEN_WIDTH = 2.5f
        /**
         * 2.5 / 1.406 is about 1.778, a 16:9 strip frame.
         */
        private const val SCREEN_HEIGHT = 1.406f
        /**
         * Vertex z already includes this value, so render moves the emitters only by the screen's
         * depth relative to it. With the defaults, emitters end up at z = -1.0 + -0.05 = -1.05.
         */
        private const val SCREEN_DEPTH = -1.0f        // In FRONT of screen (negative = forward)
        private const val EMITTER_OFFSET = -0.05f     // Slightly further forward from screen plane
        private const val EMITTER_THICKNESS_NEAR = 0.05f
        private const val EMITTER_THICKNESS_FAR = 0.3f
        private const val EMITTER_EXTENSION = 0.8f        // Length of each emitter strip
        
        // Multi-layer settings
        private const val NUM_LAYERS = 3
        
        private const val VERTEX_SHADER = """#version 300 es
            uniform mat4 uMVPMatrix;
            in vec3 aPosition;
            in vec2 aUV;
            out vec2 vUV;
            out float vDistanceFromEdge;
            
            void main() {
                vUV = aUV;
                vDistanceFromEdge = aUV.x; // x=0 at screen edge, x=1 at far edge
                gl_Position = uMVPMatrix * vec4(aPosition, 1.0);
            }
        """
        
        private const val FRAGMENT_SHADER = """#version 300 es
            precision mediump float;
            
            uniform float uIntensity;
            uniform float uAlpha;
            
            in vec2 vUV;
            in float vDistanceFromEdge;
            out vec4 fragColor;
            
            void main() {
                // White light
                vec3 lightColor = vec3(1.0, 1.0, 1.0);
                
                // Strong distance-based falloff (aggressive feathering)
                // Alpha = 0.4 at edge, 0.0 at far edge
                float falloff = 1.0 - smoothstep(0.0, 0.8, vDistanceFromEdge);
                
                // Apply intensity
                vec3 finalColor = lightColor * uIntensity * falloff;
                
                // Alpha based on distance (fade out completely before far edge)
                float alpha = uAlpha * falloff;
                
                fragColor = vec4(finalColor, alpha);
            }
        """
    }
    
    private var program: Int = 0
    private var mvpMatrixLoc: Int = 0
    private var intensityLoc: Int = 0
    private var alphaLoc: Int = 0
    
    // One VBO/EBO per emitter (top, bottom, left, right)
    private val emitterVBOs = IntArray(4)
    private val emitterEBOs = IntArray(4)
    
    // Layer configuration
    private val layerOffsets = listOf(0.0f, 0.02f, 0.04f)
    /**
     * layerOffsets, layerIntensities and layerAlphas must each hold NUM_LAYERS entries, because
     * render indexes all three by layer.
     */
    private val layerIntensities = listOf(1.0f, 0.6f, 0.3f)
    private val layerAlphas = listOf(0.4f, 0.25f, 0.15f)
    
    // Screen world position and scale
    private var screenPosition = floatArrayOf(0f, 0f, SCREEN_DEPTH)
    private var screenScale = 1f
    
    /**
     * Compile shaders and create emitter geometry (requires a current GL context)
     */
    fun init() {
        // Needs a current GL context. Shaders must be compiled before geometry only for the
        // uniform lookups; the buffers themselves do not depend on program.
        compileShaders()
        createEmitterGeometry()
    }
    
    private fun compileShaders() {
        // A failed compile returns 0. No stage gets attached, the link reports failure, and
        // program stays 0.
        val vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        
        program = GLES30.glCreateProgram().also {
            GLES30.glAttachShader(it, vertexShader)
            GLES30.glAttachShader(it, fragmentShader)
            GLES30.glLinkProgram(it)
            
            val linkStatus = IntArray(1)
            GLES30.glGetProgramiv(it, GLES30.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                Log.e(LOG_TAG, "VolumetricAura: Program linking failed: ${GLES30.glGetProgramInfoLog(it)}")
                GLES30.glDeleteProgram(it)
                program = 0
                return
            }
        }
        
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)
        
        // Locations are read after a successful link. A uniform the compiler removed yields -1,
        // and glUniform calls on -1 are ignored.
        mvpMatrixLoc = GLES30.glGetUniformLocation(program, "uMVPMatrix")
        intensityLoc = GLES30.glGetUniformLocation(program, "uIntensity")
        alphaLoc = GLES30.glGetUniformLocation(program, "uAlpha")
    }
    
    private fun createEmitterGeometry() {
        // Create 4 emitters (top, bottom, left, right)
        GLES30.glGenBuffers(4, emitterVBOs, 0)
        GLES30.glGenBuffers(4, emitterEBOs, 0)
        
        // Each emitter is a fixed rectangular strip starting at a screen edge
        // and extending outward, slightly in front of the screen plane
        
        createTopEmitter()
        createBottomEmitter()
        createLeftEmitter()
        createRightEmitter()
    }
    
    private fun createTopEmitter() {
        val halfWidth = SCREEN_WIDTH / 2f
        val halfHeight = SCREEN_HEIGHT / 2f
        
        // Top emitter: area above the screen, extends outward
        val topY = halfHeight
        val extendY = topY + EMITTER_EXTENSION
        
        // Flat strip in front of the screen plane
        val vertices = floatArrayOf(
            // Position                          // UV
            -halfWidth, topY, SCREEN_DEPTH + EMITTER_OFFSET, 0f, 0f,
            halfWidth, topY, SCREEN_DEPTH + EMITTER_OFFSET, 0f, 0f,
            -halfWidth, extendY, SCREEN_DEPTH + EMITTER_OFFSET, 1f, 0f,
            halfWidth, extendY, SCREEN_DEPTH + EMITTER_OFFSET, 1f, 0f
        )
        
        // Two triangles cover the quad. Top and left wind counter-clockwise when seen from +z,
        // while bottom and right wind clockwise. All four show only while face culling is off.
        val indices = shortArrayOf(0, 1, 2, 1, 3, 2)
        
        uploadGeometry(emitterVBOs[0], emitterEBOs[0], vertices, indices)
    }
    
    private fun createBottomEmitter() {
        val halfWidth = SCREEN_WIDTH / 2f
        val halfHeight = SCREEN_HEIGHT / 2f
        
        // Bottom emitter: area below the screen, extends outward
        val bottomY = -halfHeight
        val extendY = bottomY - EMITTER_EXTENSION
        
        val vertices = floatArrayOf(
            // Position                          // UV
            -halfWidth, bottomY, SCREEN_DEPTH + EMITTER_OFFSET, 0f, 0f,
            halfWidth, bottomY, SCREEN_DEPTH + EMITTER_OFFSET, 0f, 0f,
            -halfWidth, extendY, SCREEN_DEPTH + EMITTER_OFFSET, 1f, 0f,
            halfWidth, extendY, SCREEN_DEPTH + EMITTER_OFFSET, 1f, 0f
        )
        
        val indices = shortArrayOf(0, 1, 2, 1, 3, 2)
        
        uploadGeometry(emitterVBOs[1], emitterEBOs[1], vertices, indices)
    }
    
    private fun createLeftEmitter() {
        val halfWidth = SCREEN_WIDTH / 2f
        val halfHeight = SCREEN_HEIGHT / 2f
        
        // Left emitter: area to the left of the screen, extends outward
        val leftX = -halfWidth
        val extendX = leftX - EMITTER_EXTENSION
        
        val vertices = floatArrayOf(
            // Position                          // UV
            leftX, -halfHeight, SCREEN_DEPTH + EMITTER_OFFSET, 0f, 0f,
            leftX, halfHeight, SCREEN_DEPTH + EMITTER_OFFSET, 0f, 0f,
            extendX, -halfHeight, SCREEN_DEPTH + EMITTER_OFFSET, 1f, 0f,
            extendX, halfHeight, SCREEN_DEPTH + EMITTER_OFFSET, 1f, 0f
        )
        
        val indices = shortArrayOf(0, 1, 2, 1, 3, 2)
        
        uploadGeometry(emitterVBOs[2], emitterEBOs[2], vertices, indices)
    }
    
    private fun createRightEmitter() {
        val halfWidth = SCREEN_WIDTH / 2f
        val halfHeight = SCREEN_HEIGHT / 2f
        
        // Right emitter: area to the right of the screen, extends outward
        val rightX = halfWidth
        val extendX = rightX + EMITTER_EXTENSION
        
        val vertices = floatArrayOf(
            // Position                          // UV
            rightX, -halfHeight, SCREEN_DEPTH + EMITTER_OFFSET, 0f, 0f,
            rightX, halfHeight, SCREEN_DEPTH + EMITTER_OFFSET, 0f, 0f,
            extendX, -halfHeight, SCREEN_DEPTH + EMITTER_OFFSET, 1f, 0f,
            extendX, halfHeight, SCREEN_DEPTH + EMITTER_OFFSET, 1f, 0f
        )
        
        val indices = shortArrayOf(0, 1, 2, 1, 3, 2)
        
        uploadGeometry(emitterVBOs[3], emitterEBOs[3], vertices, indices)
    }
    
    private fun uploadGeometry(vbo: Int, ebo: Int, vertices: FloatArray, indices: ShortArray) {
        // Direct, native-order buffers are required for GL to read client memory. position(0)
        // makes glBufferData start at the first element.
        val vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        vertexBuffer.put(vertices)
        vertexBuffer.position(0)
        
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertices.size * 4, vertexBuffer, GLES30.GL_STATIC_DRAW)
        
        val indexBuffer = ByteBuffer.allocateDirect(indices.size * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
        indexBuffer.put(indices)
        indexBuffer.position(0)
        
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ebo)
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices.size * 2, indexBuffer, GLES30.GL_STATIC_DRAW)
    }
    
    /**
     * Update screen world position and scale
     */
    fun updateScreenPosition(position: FloatArray, scale: Float) {
        // The array is copied, so later changes to the caller's array do not move the emitters. It
        // needs at least 3 elements because renderEmitter reads indices 0 to 2.
        screenPosition = position.copyOf()
        screenScale = scale
    }
    
    /**
     * Render all volumetric auras
     */
    fun render(viewProjectionMatrix: FloatArray) {
        GLES30.glUseProgram(program)
        
        // Enable additive blending for "light" effect
        GLES30.glEnable(GLES30.GL_BLEND)
        // With ONE/ONE, source alpha does not scale color. Brightness comes only from uIntensity *
        // falloff, and alpha just adds into the destination alpha.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE)
        
        // Disable depth writes (auras don't occlude anything)
        GLES30.glDepthMask(false)
        
        // Render each layer with cumulative effect
        for (layerIndex in 0 until NUM_LAYERS) {
            val layerOffset = layerOffsets[layerIndex]
            val layerIntensity = layerIntensities[layerIndex]
            val layerAlpha = layerAlphas[layerIndex]
            
            // Render all 4 emitters for this layer
            renderEmitter(0, viewProjectionMatrix, layerOffset, layerIntensity, layerAlpha) // Top
            renderEmitter(1, viewProjectionMatrix, layerOffset, layerIntensity, layerAlpha) // Bottom
            renderEmitter(2, viewProjectionMatrix, layerOffset, layerIntensity, layerAlpha) // Left
            renderEmitter(3, viewProjectionMatrix, layerOffset, layerIntensity, layerAlpha) // Right
        }
        
        // Restore state
        GLES30.glDepthMask(true)
        GLES30.glDisable(GLES30.GL_BLEND)
    }
    
    private fun renderEmitter(
        emitterIndex: Int,
        viewProjectionMatrix: FloatArray,
        layerOffset: Float,
        layerIntensity: Float,
        layerAlpha: Float
    ) {
        // Create local model matrix for emitter position, offset by layer
        val modelMatrix = FloatArray(16)
        android.opengl.Matrix.setIdentityM(modelMatrix, 0)
        
        // Apply screen position and scale
        android.opengl.Matrix.translateM(modelMatrix, 0, screenPosition[0], screenPosition[1], screenPosition[2] - SCREEN_DEPTH)
        // z keeps scale 1, so the emitters' depth offset does not change with screen size.
        android.opengl.Matrix.scaleM(modelMatrix, 0, screenScale, screenScale, 1f)
        
        // Offset each layer outward from its screen edge
        when (emitterIndex) {
            // The layer offset is applied after the scale, so it is scaled too. Example: at
            // screenScale 2, layer 1 moves outward by 0.04 instead of 0.02.
            0 -> android.opengl.Matrix.translateM(modelMatrix, 0, 0f, layerOffset, 0f)  // Top
            1 -> android.opengl.Matrix.translateM(modelMatrix, 0, 0f, -layerOffset, 0f) // Bottom
            2 -> android.opengl.Matrix.translateM(modelMatrix, 0, -layerOffset, 0f, 0f) // Left
            3 -> android.opengl.Matrix.translateM(modelMatrix, 0, layerOffset, 0f, 0f)  // Right
        }
        
        // Combine view-projection with model matrix
        val mvpMatrix = FloatArray(16)
        android.opengl.Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0)
        
        GLES30.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0)
        
        // Set layer-specific parameters
        GLES30.glUniform1f(intensityLoc, layerIntensity)
        GLES30.glUniform1f(alphaLoc, layerAlpha)
        
        // Bind geometry
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, emitterVBOs[emitterIndex])
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, emitterEBOs[emitterIndex])
        
        val positionLoc = GLES30.glGetAttribLocation(program, "aPosition")
        val uvLoc = GLES30.glGetAttribLocation(program, "aUV")
        
        GLES30.glEnableVertexAttribArray(positionLoc)
        // Stride is 20 bytes (3 position floats plus 2 UV floats). UV starts 12 bytes in.
        GLES30.glVertexAttribPointer(positionLoc, 3, GLES30.GL_FLOAT, false, 5 * 4, 0)
        
        GLES30.glEnableVertexAttribArray(uvLoc)
        GLES30.glVertexAttribPointer(uvLoc, 2, GLES30.GL_FLOAT, false, 5 * 4, 3 * 4)
        
        // Draw
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, 0)
        
        // Cleanup
        GLES30.glDisableVertexAttribArray(positionLoc)
        GLES30.glDisableVertexAttribArray(uvLoc)
    }
    
    /**
     * Release GPU resources
     */
    fun release() {
        // Runs before the program check because buffers exist even when linking failed.
        GLES30.glDeleteBuffers(4, emitterVBOs, 0)
        GLES30.glDeleteBuffers(4, emitterEBOs, 0)
        if (program != 0) {
            GLES30.glDeleteProgram(program)
            program = 0
        }
    }
    
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)
        
        val compileStatus = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            Log.e(LOG_TAG, "VolumetricAura: Shader compilation failed: ${GLES30.glGetShaderInfoLog(shader)}")
            GLES30.glDeleteShader(shader)
            return 0
        }
        
        return shader
    }
}
