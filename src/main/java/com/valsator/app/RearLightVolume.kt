/*
 * Draws five translucent halos behind the scene, each tinted by the averaged colour of a group of
 * the 15 screen zones. init must run first, with a GL context current: it builds the shader
 * program and one shared 9x9-vertex grid quad, and seeds each region's position and depth. Each
 * frame, updateRearLighting turns the zones into region colours and applies the current mode's
 * intensity and radius. renderRearLightVolumes then packs that state into flat arrays, uploads
 * them as uniform arrays and draws the same quad five times, with uRegionIndex telling both
 * shaders which region to offset to and tint. release frees the GL objects, and rendering returns
 * early until init runs again.
 */
package com.valsator.app

import android.opengl.GLES30.*
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * RearLightVolume: Renders soft light halos at five rear-facing regions
 * behind the screen.
 * 
 * Each region is drawn as a transparent grid quad, placed at its rear depth,
 * with a soft radial fade from center to edges.
 */
class RearLightVolume {
    
    companion object {
        private const val LOG_TAG = "ValsaTor"
        
        // Light volume configuration
        private const val LIGHT_VOLUME_WIDTH = 3f       // Wide enough to cover screen width
        /**
         * Before scaling the quad spans y from -1 to 1 and x from -1.5 to 1.5; the vertex shader
         * multiplies both by screenScale.
         */
        private const val LIGHT_VOLUME_HEIGHT = 2f      // Tall enough for vertical presence
        private const val LIGHT_VOLUME_DEPTH = 0.8f
        
        // Rear positioning (pushed 0.3-0.6 units behind the screen)
        private const val REAR_LIGHT_CENTER_DEPTH = 0.45f
        /**
         * The four outer regions use this depth and the centre uses 0.45; the vertex shader places
         * each quad at z = -depth.
         */
        private const val REAR_LIGHT_MIN_DEPTH = 0.3f
        private const val REAR_LIGHT_MAX_DEPTH = 0.6f
        
        // Ultra-soft halo settings (NO VISIBLE EDGES)
        private const val HALO_SOFTNESS = 0.95f
        /**
         * The fragment shader raises the smoothstep falloff to this power, so a falloff of 0.5
         * becomes 0.125.
         */
        private const val HALO_FALLOFF_POWER = 3.0f
        /**
         * Outside 70% of the radius the falloff is scaled down by up to this fraction, reaching a
         * factor of 0.9 at the radius itself.
         */
        private const val HALO_EDGE_BLEND = 0.1f         // Minimal edge blend
        
        // Rear-facing light region positions (center, left/right, top/bottom)
        private val REAR_LIGHT_REGIONS = arrayOf(
            floatArrayOf(0.0f, 0.0f, REAR_LIGHT_CENTER_DEPTH),   // Center rear
            floatArrayOf(-1.0f, 0.0f, REAR_LIGHT_MIN_DEPTH),    // Left rear
            floatArrayOf(1.0f, 0.0f, REAR_LIGHT_MIN_DEPTH),     // Right rear
            floatArrayOf(0.0f, 0.7f, REAR_LIGHT_MIN_DEPTH),     // Top rear
            floatArrayOf(0.0f, -0.7f, REAR_LIGHT_MIN_DEPTH)     // Bottom rear
        )
        
        private const val MAX_VERTICES_PER_VOLUME = 64
    }
    
    // OpenGL resources
    private var lightVolumeShaderProgram = 0
    private var lightVolumeVbo = 0
    private var lightVolumeEbo = 0
    /**
     * Direct buffers in native byte order are needed so glBufferData can read them; both are
     * dropped in release.
     */
    private var lightVolumeVertexBuffer: FloatBuffer? = null
    private var lightVolumeIndexBuffer: ShortBuffer? = null
    /**
     * Holds 384 for the 8x8 grid: 64 cells, 2 triangles each, 3 indices per triangle.
     */
    private var lightVolumeIndexCount = 0
    
    // Light volume descriptors
    private data class RearLightRegion(
        var position: FloatArray = floatArrayOf(0f, 0f, REAR_LIGHT_CENTER_DEPTH),
        var color: FloatArray = floatArrayOf(0f, 0f, 0f, 0f),
        var intensity: Float = 0f,
        var radius: Float = 1.5f,
        var depth: Float = REAR_LIGHT_CENTER_DEPTH
    )
    
    // Current light state
    private var currentMode: AuraLightMode = AuraLightMode.CLASSIC
    private var animationTime: Float = 0f
    
    // Pre-allocated upload buffers
    private val rearRegions = Array(5) { RearLightRegion() }
    /**
     * Flat arrays reused every frame so uniform upload allocates nothing: three floats per region
     * for xyz, one per region in the scalar arrays.
     */
    private val regionPositions = FloatArray(5 * 3)
    /**
     * Holds RGB only; the fourth value that averageZoneColor returns is not copied here.
     */
    private val regionColors = FloatArray(5 * 3)
    private val regionIntensities = FloatArray(5)
    private val regionRadii = FloatArray(5)
    private val regionDepths = FloatArray(5)
    
    /**
     * Initialize the light volume rendering system
     */
    fun init() {
        // Both steps issue GL calls, so a GL context must be current; the geometry step fills the
        // buffer ids that release and renderLightVolumes use.
        compileLightVolumeShader()
        createLightVolumeGeometry()
        
        // Initialize rear light regions
        for (i in rearRegions.indices) {
            // Cloned so later writes to a region's position cannot change the shared constant
            // table.
            rearRegions[i].position = REAR_LIGHT_REGIONS[i].clone()
            rearRegions[i].depth = REAR_LIGHT_REGIONS[i][2]
        }
        
        Log.d(LOG_TAG, "RearLightVolume: Initialized true rear projection system")
    }
    
    /**
     * Release OpenGL resources
     */
    fun release() {
        // One glDeleteBuffers call handles both names; GL ignores a zero name, so a partly created
        // pair is also freed.
        if (lightVolumeVbo != 0 || lightVolumeEbo != 0) {
            glDeleteBuffers(2, intArrayOf(lightVolumeVbo, lightVolumeEbo), 0)
            lightVolumeVbo = 0
            lightVolumeEbo = 0
        }
        
        // Once this is zero, renderRearLightVolumes returns at once, so a released instance draws
        // nothing until init runs again.
        if (lightVolumeShaderProgram != 0) {
            glDeleteProgram(lightVolumeShaderProgram)
            lightVolumeShaderProgram = 0
        }
        
        lightVolumeVertexBuffer = null
        lightVolumeIndexBuffer = null
    }
    
    /**
     * Update rear light regions based on mapped screen zones
     */
    fun updateRearLighting(screenZones: Array<AuraLightZone>, screenScale: Float) {
        // Throws IllegalArgumentException below 15 zones, because the mapping reads fixed indices
        // up to 14.
        require(screenZones.size >= 15) { "Screen zones must contain at least 15 zones" }
        
        // Map screen zones to rear light regions
        mapScreenZonesToRearRegions(screenZones)
        
        // Apply mode-specific light behavior
        applyModeSettings(screenScale)
        
        // Update animation time
        animationTime += 0.016f // 60 FPS
    }
    
    /**
     * Render all light volumes as transparent quads
     */
    fun renderRearLightVolumes(viewProjectionMatrix: FloatArray, screenScale: Float) {
        if (lightVolumeShaderProgram == 0) return
        
        glUseProgram(lightVolumeShaderProgram)
        
        // Enable blending for transparency
        glEnable(GL_BLEND)
        // Standard alpha blending: with alpha at most 0.08, the centre of a CLASSIC halo adds
        // region colour times 0.25 intensity times 0.08 alpha, about 2% of the colour.
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        
        // Upload region data
        uploadRegionData(screenScale)
        
        // Set up shader uniforms
        uploadShaderUniforms(viewProjectionMatrix, screenScale)
        
        // Render each light volume
        renderLightVolumes()
        
        // Blending is left off afterwards whatever its state was before this call.
        glDisable(GL_BLEND)
    }
    
    /**
     * Set current light mode
     */
    fun setMode(mode: AuraLightMode) {
        // Takes effect only on the next updateRearLighting call, where applyModeSettings reads it.
        currentMode = mode
        Log.d(LOG_TAG, "RearLightVolume: Mode changed to $mode")
    }
    
    // Private helper methods
    
    private fun compileLightVolumeShader() {
        val vertexShader = compileShader(GL_VERTEX_SHADER, LIGHT_VOLUME_VERTEX_SHADER)
        val fragmentShader = compileShader(GL_FRAGMENT_SHADER, LIGHT_VOLUME_FRAGMENT_SHADER)
        
        lightVolumeShaderProgram = glCreateProgram()
        // If either shader failed, compileShader returned 0, attaching it fails, the link check
        // below fails and the program is deleted.
        if (lightVolumeShaderProgram != 0) {
            glAttachShader(lightVolumeShaderProgram, vertexShader)
            glAttachShader(lightVolumeShaderProgram, fragmentShader)
            glLinkProgram(lightVolumeShaderProgram)
            
            val linkStatus = IntArray(1)
            glGetProgramiv(lightVolumeShaderProgram, GL_LINK_STATUS, linkStatus, 0)
            // On failure the program id is reset to 0, which makes every later render call a
            // no-op.
            if (linkStatus[0] == 0) {
                Log.e(LOG_TAG, "RearLightVolume: Shader linking failed: ${glGetProgramInfoLog(lightVolumeShaderProgram)}")
                glDeleteProgram(lightVolumeShaderProgram)
                lightVolumeShaderProgram = 0
            }
        }
        
        // Deleting after linking is allowed: GL keeps the shaders alive while attached, and the
        // linked program does not need them. A zero id is ignored.
        glDeleteShader(vertexShader)
        glDeleteShader(fragmentShader)
    }
    
    private fun createLightVolumeGeometry() {
        // Create a flat grid mesh (8x8 cells) centered on the origin
        val vertices = mutableListOf<Float>()
        val indices = mutableListOf<Short>()
        
        val segments = 8
        
        // Add (segments + 1)^2 vertices with position and UV data
        for (row in 0..segments) {
            for (col in 0..segments) {
                // u and v run 0 to 1 in steps of 1/8 and double as texture coordinates; x = (2u -
                // 1) * 1.5, so col 0 gives -1.5 and col 8 gives 1.5.
                val u = col / segments.toFloat()
                val v = row / segments.toFloat()
                
                val x = (u * 2f - 1f) * LIGHT_VOLUME_WIDTH * 0.5f
                val y = (v * 2f - 1f) * LIGHT_VOLUME_HEIGHT * 0.5f
                
                // Five floats per vertex, interleaved; renderLightVolumes relies on this layout,
                // with a 20-byte stride and UV at byte offset 12.
                vertices.addAll(listOf(x, y, 0f, u, v)) // Position + UV
            }
        }
        
        // Two triangles per grid cell
        for (row in 0 until segments) {
            for (col in 0 until segments) {
                // Vertices are stored row by row, 9 per row: cell row 0, col 0 gives triangles (0,
                // 9, 1) and (1, 9, 10). The largest index, 80, fits in a Short.
                val topLeft = (row * (segments + 1) + col).toShort()
                val topRight = (topLeft + 1).toShort()
                val bottomLeft = (topLeft + segments + 1).toShort()
                
                indices.addAll(listOf(topLeft, bottomLeft, topRight))
                indices.addAll(listOf(topRight, bottomLeft, (bottomLeft + 1).toShort()))
            }
        }
        
        // Create buffers
        lightVolumeVertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        lightVolumeVertexBuffer?.put(vertices.toFloatArray())
        // The put advanced the position; resetting it makes glBufferData read from the first
        // element.
        lightVolumeVertexBuffer?.position(0)
        
        lightVolumeIndexBuffer = ByteBuffer.allocateDirect(indices.size * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
        lightVolumeIndexBuffer?.put(indices.toShortArray())
        lightVolumeIndexBuffer?.position(0)
        
        lightVolumeIndexCount = indices.size
        
        // Create OpenGL buffers
        val buffers = IntArray(2)
        glGenBuffers(2, buffers, 0)
        lightVolumeVbo = buffers[0]
        lightVolumeEbo = buffers[1]
        
        glBindBuffer(GL_ARRAY_BUFFER, lightVolumeVbo)
        // Sizes are in bytes: 81 vertices x 5 floats x 4 bytes = 1620, and 384 indices x 2 bytes =
        // 768 below.
        glBufferData(GL_ARRAY_BUFFER, vertices.size * 4, lightVolumeVertexBuffer, GL_STATIC_DRAW)
        
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, lightVolumeEbo)
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices.size * 2, lightVolumeIndexBuffer, GL_STATIC_DRAW)
        
        // Unbinding leaves no buffer bound for other renderers; renderLightVolumes binds both
        // again before drawing.
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0)
        
        Log.d(LOG_TAG, "RearLightVolume: Created ${vertices.size / 5} vertices, ${indices.size} indices")
    }
    
    private fun mapScreenZonesToRearRegions(screenZones: Array<AuraLightZone>) {
        // Map the 15 screen zones (3 rows of 5) to 5 rear light regions
        
        // Center rear region (average of the middle row)
        rearRegions[0].color = averageZoneColor(screenZones, intArrayOf(6, 7, 8))
        
        // Left rear region
        rearRegions[1].color = averageZoneColor(screenZones, intArrayOf(0, 5, 10))
        
        // Right rear region
        rearRegions[2].color = averageZoneColor(screenZones, intArrayOf(4, 9, 14))
        
        // Top rear region
        rearRegions[3].color = averageZoneColor(screenZones, intArrayOf(0, 1, 2, 3, 4))
        
        // Bottom rear region
        rearRegions[4].color = averageZoneColor(screenZones, intArrayOf(10, 11, 12, 13, 14))
    }
    
    /**
     * Sums RGB and brightness over the given zones and divides by the full index count, so a
     * skipped out-of-range index still counts as zero. Example: averageR values 0.3, 0.6 and 0.9
     * give 0.6.
     */
    private fun averageZoneColor(zones: Array<AuraLightZone>, indices: IntArray): FloatArray {
        var totalR = 0f
        var totalG = 0f
        var totalB = 0f
        var totalIntensity = 0f
        
        for (idx in indices) {
            if (idx < zones.size) {
                val zone = zones[idx]
                totalR += zone.averageR
                totalG += zone.averageG
                totalB += zone.averageB
                totalIntensity += zone.brightness
            }
        }
        
        val count = indices.size.toFloat()
        return floatArrayOf(totalR / count, totalG / count, totalB / count, totalIntensity / count)
    }
    
    private fun applyModeSettings(screenScale: Float) {
        // Intensity and radius come only from the mode, not from zone brightness. Modes other than
        // these two keep whatever values were set last; before either branch has run, those are
        // the defaults of intensity 0 and radius 1.5.
        when (currentMode) {
            AuraLightMode.CLASSIC -> {
                // Soft halo with subtle glow
                for (i in rearRegions.indices) {
                    // Region 0 is the centre region, so it gets the higher value.
                    rearRegions[i].intensity = if (i == 0) 0.25f else 0.2f // Center slightly brighter
                    rearRegions[i].radius = 1.2f
                }
            }
            AuraLightMode.BLOOM -> {
                // Stronger halo
                for (i in rearRegions.indices) {
                    rearRegions[i].intensity = if (i == 0) 0.45f else 0.35f // Stronger center
                    rearRegions[i].radius = 1.8f
                }
            }
            else -> {
                // Other modes keep the current settings
            }
        }
    }
    
    /**
     * Copies each region's state into the flat arrays in region order 0..4, matching the uniform
     * array indices the shaders use.
     */
    private fun uploadRegionData(screenScale: Float) {
        for (i in 0 until 5) {
            val region = rearRegions[i]
            // Copies three floats from each source, so only xyz of the position and RGB of the
            // four-element colour are sent.
            System.arraycopy(region.position, 0, regionPositions, i * 3, 3)
            System.arraycopy(region.color, 0, regionColors, i * 3, 3)
            regionIntensities[i] = region.intensity
            // The radius is scaled here, with the scale the quad is drawn at: CLASSIC at scale 2
            // sends 1.2 x 2 = 2.4.
            regionRadii[i] = region.radius * screenScale
            regionDepths[i] = region.depth
        }
    }
    
    private fun uploadShaderUniforms(viewProjectionMatrix: FloatArray, screenScale: Float) {
        // Upload matrix
        val matrixLocation = glGetUniformLocation(lightVolumeShaderProgram, "uViewProjectionMatrix")
        // Transpose must be false in OpenGL ES, so the matrix has to be in column-major order.
        glUniformMatrix4fv(matrixLocation, 1, false, viewProjectionMatrix, 0)
        
        // Upload region data
        val posLocation = glGetUniformLocation(lightVolumeShaderProgram, "uRegionPositions")
        val colorLocation = glGetUniformLocation(lightVolumeShaderProgram, "uRegionColors")
        val intensityLocation = glGetUniformLocation(lightVolumeShaderProgram, "uRegionIntensities")
        val radiusLocation = glGetUniformLocation(lightVolumeShaderProgram, "uRegionRadii")
        val depthLocation = glGetUniformLocation(lightVolumeShaderProgram, "uRegionDepths")
        
        // A count of 5 sends all 15 floats as five vec3 array elements; the scalar arrays below
        // send five floats each.
        glUniform3fv(posLocation, 5, regionPositions, 0)
        glUniform3fv(colorLocation, 5, regionColors, 0)
        glUniform1fv(intensityLocation, 5, regionIntensities, 0)
        glUniform1fv(radiusLocation, 5, regionRadii, 0)
        glUniform1fv(depthLocation, 5, regionDepths, 0)
        
        // Upload soft halo settings (EXTREME soft edges)
        val softnessLocation = glGetUniformLocation(lightVolumeShaderProgram, "uSoftness")
        val falloffLocation = glGetUniformLocation(lightVolumeShaderProgram, "uFalloffPower")
        val blendLocation = glGetUniformLocation(lightVolumeShaderProgram, "uEdgeBlend")
        val scaleLocation = glGetUniformLocation(lightVolumeShaderProgram, "uScreenScale")
        
        glUniform1f(softnessLocation, HALO_SOFTNESS)
        glUniform1f(falloffLocation, HALO_FALLOFF_POWER)
        glUniform1f(blendLocation, HALO_EDGE_BLEND)
        glUniform1f(scaleLocation, screenScale)
        
        // Per-region index is passed separately during each draw call
    }
    
    private fun renderLightVolumes() {
        // Bind geometry
        glBindBuffer(GL_ARRAY_BUFFER, lightVolumeVbo)
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, lightVolumeEbo)
        
        // Set up vertex attributes
        glEnableVertexAttribArray(0)
        // Attribute locations 0 and 1 match the layout qualifiers in the vertex shader; position
        // is 3 floats at offset 0 within each 20-byte vertex.
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 5 * 4, 0) // Position
        
        glEnableVertexAttribArray(1)
        glVertexAttribPointer(1, 2, GL_FLOAT, false, 5 * 4, 3 * 4) // UV
        
        // Render each light volume
        for (i in 0 until 5) {
            // Set region index
            val indexLocation = glGetUniformLocation(lightVolumeShaderProgram, "uRegionIndex")
            // Only this uniform changes between draws: the vertex shader adds regionPos.xy *
            // screenScale and -depth to the shared quad, and the fragment shader measures distance
            // from that same scaled centre. At distance 0.6 with radius 1.2 the falloff is (1 -
            // smoothstep(0.5))^3 = 0.125, giving alpha 0.01.
            glUniform1i(indexLocation, i)
            
            // Draw the volume
            glDrawElements(GL_TRIANGLES, lightVolumeIndexCount, GL_UNSIGNED_SHORT, 0)
        }
        
        // Clean up
        glDisableVertexAttribArray(0)
        // Attributes and buffers are reset so later draw code does not pick up this layout.
        glDisableVertexAttribArray(1)
        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0)
    }
    
    private fun compileShader(type: Int, source: String): Int {
        val shader = glCreateShader(type)
        // Returns 0 on any failure so compileLightVolumeShader can go on; its link check then
        // catches it.
        if (shader == 0) return 0
        
        glShaderSource(shader, source)
        glCompileShader(shader)
        
        val compileStatus = IntArray(1)
        glGetShaderiv(shader, GL_COMPILE_STATUS, compileStatus, 0)
        // Logs the info log before deleting the shader, because the log is gone once the shader is
        // deleted.
        if (compileStatus[0] == 0) {
            Log.e(LOG_TAG, "RearLightVolume: Shader compilation failed: ${glGetShaderInfoLog(shader)}")
            glDeleteShader(shader)
            return 0
        }
        
        return shader
    }
}

// ========== SHADER SOURCES ==========

/**
 * Vertex shader for light volume rendering
 */
private val LIGHT_VOLUME_VERTEX_SHADER = """
#version 300 es
uniform mat4 uViewProjectionMatrix;
uniform vec3 uRegionPositions[5];
uniform float uRegionDepths[5];
uniform int uRegionIndex;
uniform float uScreenScale;

layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec2 aUV;
out vec2 vUV;
out vec3 vWorldPos;

void main() {
    vUV = aUV;
    
    // Position this light volume at the correct rear region
    vec3 regionPos = uRegionPositions[uRegionIndex];
    float regionDepth = uRegionDepths[uRegionIndex];
    
    // Scale by screen size and position at rear depth
    vWorldPos = aPosition * uScreenScale + vec3(regionPos.xy * uScreenScale, -regionDepth);
    gl_Position = uViewProjectionMatrix * vec4(vWorldPos, 1.0);
}
""".trimIndent()

/**
 * Fragment shader for ultra-soft halo effect (NO VISIBLE EDGES)
 */
private val LIGHT_VOLUME_FRAGMENT_SHADER = """
#version 300 es
precision mediump float;

uniform highp vec3 uRegionPositions[5];
uniform vec3 uRegionColors[5];
uniform float uRegionIntensities[5];
uniform float uRegionRadii[5];
uniform highp float uRegionDepths[5];
uniform float uSoftness;
uniform float uFalloffPower;
uniform float uEdgeBlend;
uniform highp float uScreenScale;
uniform highp int uRegionIndex;

in vec2 vUV;
in vec3 vWorldPos;
out vec4 fragColor;

void main() {
    // Get current region data
    vec3 regionPos = uRegionPositions[uRegionIndex];
    vec3 regionColor = uRegionColors[uRegionIndex];
    float intensity = uRegionIntensities[uRegionIndex];
    float radius = uRegionRadii[uRegionIndex];
    
    // Calculate distance from region center in 2D (ignore Z for falloff)
    vec2 regionPos2D = regionPos.xy * uScreenScale;
    vec2 worldPos2D = vWorldPos.xy;
    float distance = length(worldPos2D - regionPos2D);
    
    // EXTREMELY soft radial falloff - no visible edges
    float normalizedDistance = distance / radius;
    float falloff = 1.0 - smoothstep(0.0, 1.0, normalizedDistance);
    
    // Apply extra softness to eliminate any edge visibility
    falloff = pow(falloff, uFalloffPower);
    
    // Additional edge blending to ensure no hard edges
    float edgeFactor = 1.0 - smoothstep(radius * 0.7, radius, distance);
    falloff *= (1.0 - (1.0 - edgeFactor) * uEdgeBlend);
    
    // Calculate final color with extremely low alpha
    vec3 finalColor = regionColor * intensity * falloff;
    float finalAlpha = falloff * 0.08; // Very low alpha for soft effect
    
    fragColor = vec4(finalColor, finalAlpha);
}
""".trimIndent()
