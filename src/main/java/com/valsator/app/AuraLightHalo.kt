/*
 * Renders a glow around a virtual screen whose colour follows the screen's video. Each frame the
 * video texture is reduced to a 64×36 image, blurred horizontally and then vertically into a
 * mipmapped texture, and sampled by a larger quad drawn with additive blending around the screen.
 * init() must run on a thread with a current OpenGL ES 3.0 context before updateBlur() and
 * renderGlow(); render() calls those two in that order. The blur passes draw into their own
 * framebuffers and then restore the caller's viewport and framebuffer, while the glow pass draws
 * into whatever framebuffer is bound. Placement and look come from updateScreenPosition() and the
 * setters, which only store state for the next draw; the glow's saturation is read from Prefs on
 * every frame.
 */
package com.valsator.app

import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer

/**
 * AuraLight™ screen-edge glow renderer.
 * 
 * Draws a glow around the cinema screen whose colours follow the video frame.
 * 
 * Pipeline:
 * 1. Downsample the source texture to 64×36 (with saturation control)
 * 2. Horizontal Gaussian blur
 * 3. Vertical Gaussian blur (+ mipmap chain)
 * 4. Additive glow quad around the screen, sampling the blurred texture
 */
class AuraLightHalo {
    /**
     * Holds the GLSL ES 3.00 sources for the four programs. The three vertex sources are identical
     * pass-throughs of position and UV, so the programs differ only in their fragment source. The
     * glow fragment source works in the glow quad's UV space. It uses a rounded-rectangle distance
     * to find pixels outside the screen and builds a falloff from an edge metric. It samples the
     * blurred texture at the nearest clamped screen point and writes RGB with alpha 0, so additive
     * blending can only brighten.
     */
    companion object {
        /**
         * Tag shared by every Log call in this class, including the shader compile and link error
         * messages.
         */
        private const val LOG_TAG = "ValsaTor"
        
        // Default settings
        private const val DEFAULT_INTENSITY = 0.25f
        private const val DEFAULT_EXPANSION = 2.0f
        private const val DEFAULT_BLUR_STRENGTH = 2
        /**
         * Added to the screen's z when the glow quad is translated in renderFinalAuraLight; at 0
         * the quad sits in the screen's plane, shifted only by screenCurveForward.
         */
        private const val HALO_DEPTH = 0.0f  // No depth offset

        // Presets
        const val PRESET_DEFAULT_GLOW = 0
        /**
         * Preset ids passed through setPreset to the uPreset uniform. The glow shader branches
         * only on the value 99, so both of these ids take the same default glow path.
         */
        const val PRESET_COZY_HEARTH = 1

        // Downsampled resolution for blur passes (1/30 of 1080p)
        private const val DOWNSAMPLE_WIDTH  = 64
        /**
         * Size of all three intermediate textures. The blur passes take their texel step from it:
         * 1/64 ≈ 0.0156 UV horizontally and 1/36 ≈ 0.0278 UV vertically.
         */
        private const val DOWNSAMPLE_HEIGHT = 36   // 1/30 of 1080p
        
        // Vertex shader for AuraLight™ projection
        private const val AURALIGHT_VERTEX_SHADER = """#version 300 es
            uniform mat4 uMVPMatrix;
            in vec3 aPosition;
            in vec2 aUV;
            out vec2 vUV;
            
            void main() {
                vUV = aUV;
                gl_Position = uMVPMatrix * vec4(aPosition, 1.0);
            }
        """
        
        // Pass 1: downsample with saturation control
        private const val DOWNSAMPLE_VERTEX_SHADER = """#version 300 es
            uniform mat4 uMVPMatrix;
            in vec3 aPosition;
            in vec2 aUV;
            out vec2 vUV;
            
            void main() {
                vUV = aUV;
                gl_Position = uMVPMatrix * vec4(aPosition, 1.0);
            }
        """
        
        /**
         * Mixes between each sample's luminance grey and its original colour by uSaturation. A
         * value of 0 gives grey, 1 gives the source colour, and 2 pushes each channel as far again
         * away from grey. Results outside 0..1 are clamped when written to the RGBA8 target.
         */
        private const val DOWNSAMPLE_FRAGMENT_SHADER = """#version 300 es
            precision mediump float;
            uniform sampler2D uTexture;
            uniform float uSaturation;
            in vec2 vUV;
            out vec4 fragColor;

            void main() {
                vec4 s = texture(uTexture, vUV);
                float lum = dot(s.rgb, vec3(0.2126, 0.7152, 0.0722));
                fragColor = vec4(mix(vec3(lum), s.rgb, uSaturation), s.a);
            }
        """
        
        // Gaussian blur vertex shader (reused for H and V passes)
        private const val BLUR_VERTEX_SHADER = """#version 300 es
            uniform mat4 uMVPMatrix;
            in vec3 aPosition;
            in vec2 aUV;
            out vec2 vUV;
            
            void main() {
                vUV = aUV;
                gl_Position = uMVPMatrix * vec4(aPosition, 1.0);
            }
        """
        
        // Pass 2: Horizontal Gaussian blur
        private const val BLUR_HORIZONTAL_FRAGMENT_SHADER = """#version 300 es
            precision mediump float;
            uniform sampler2D uTexture;
            uniform float uTexelSize;
            uniform float uBlurStrength;
            in vec2 vUV;
            out vec4 fragColor;
            
            void main() {
                vec4 color = vec4(0.0);
                float totalWeight = 0.0;
                
                // Gaussian blur weights (9-tap)
                float weights[5] = float[](0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);
                
                color += texture(uTexture, vUV) * weights[0];
                totalWeight += weights[0];
                
                for(int i = 1; i < 5; i++) {
                    float offset = float(i) * uTexelSize * uBlurStrength;
                    color += texture(uTexture, vUV + vec2(offset, 0.0)) * weights[i];
                    color += texture(uTexture, vUV - vec2(offset, 0.0)) * weights[i];
                    totalWeight += weights[i] * 2.0;
                }
                
                fragColor = color / totalWeight;
            }
        """
        
        // Pass 3: Vertical Gaussian blur
        private const val BLUR_VERTICAL_FRAGMENT_SHADER = """#version 300 es
            precision mediump float;
            uniform sampler2D uTexture;
            uniform float uTexelSize;
            uniform float uBlurStrength;
            in vec2 vUV;
            out vec4 fragColor;
            
            void main() {
                vec4 color = vec4(0.0);
                float totalWeight = 0.0;
                
                // Gaussian blur weights (9-tap)
                float weights[5] = float[](0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);
                
                color += texture(uTexture, vUV) * weights[0];
                totalWeight += weights[0];
                
                for(int i = 1; i < 5; i++) {
                    float offset = float(i) * uTexelSize * uBlurStrength;
                    color += texture(uTexture, vUV + vec2(0.0, offset)) * weights[i];
                    color += texture(uTexture, vUV - vec2(0.0, offset)) * weights[i];
                    totalWeight += weights[i] * 2.0;
                }
                
                fragColor = color / totalWeight;
            }
        """
        
        // Pass 4: AuraLight™ glow around the screen edges
        private const val AURALIGHT_FRAGMENT_SHADER = """#version 300 es
            precision mediump float;

            uniform sampler2D uAuraTexture;
            uniform float uIntensity;
            uniform float uExpansion;
            uniform float uTime;
            uniform float uSaturation;
            uniform int   uPreset;

            in vec2 vUV;
            out vec4 fragColor;

            // ── Procedural noise helpers ──────────────────────────────────────
            float hash(vec2 p) {
                return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453123);
            }

            float noise(vec2 p) {
                vec2 i = floor(p);
                vec2 f = fract(p);
                vec2 u = f * f * (3.0 - 2.0 * f);
                return mix(mix(hash(i + vec2(0.0,0.0)), hash(i + vec2(1.0,0.0)), u.x),
                           mix(hash(i + vec2(0.0,1.0)), hash(i + vec2(1.0,1.0)), u.x), u.y);
            }

            float fbm(vec2 p) {
                float v = 0.0;
                float a = 0.5;
                vec2 shift = vec2(100.0);
                mat2 rot = mat2(cos(0.5), sin(0.5), -sin(0.5), cos(0.5));
                for (int i = 0; i < 2; ++i) {
                    v += a * noise(p);
                    p = rot * p * 2.0 + shift;
                    a *= 0.5;
                }
                return v;
            }

            // Rounded-rect SDF (mirrors main() — used for gradient sampling)
            float boxSdf(vec2 uv) {
                const float asp = 1.778;
                const float cr  = 0.07;
                vec2 p = (uv - 0.5) * vec2(asp, 1.0);
                vec2 q = abs(p) - vec2(0.5 * asp - cr, 0.5 - cr);
                return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - cr;
            }

            // Ridged noise: 1 - |n| creates sharp bright crests with dark voids
            float ridgedNoise(vec2 p) {
                return 1.0 - abs(noise(p) * 2.0 - 1.0);
            }

            // Ridged fBm: 3 octaves with multifractal weighting → branching tendrils
            float ridgedFbm(vec2 p) {
                float v = 0.0;
                float a = 0.5;
                float w = 1.0; // weight couples octaves — sharpens ridge structure
                mat2 rot = mat2(cos(0.5), sin(0.5), -sin(0.5), cos(0.5));
                for (int i = 0; i < 3; ++i) {
                    float n = ridgedNoise(p);
                    v += a * n * w;
                    w  = n;               // next octave weighted by current ridge height
                    p  = rot * p * 2.1 + vec2(100.0);
                    a *= 0.5;
                }
                return v;
            }

            void main() {
                float halfScreen = 0.25 / uExpansion;

                // Unclamped screen UV — required for the SDF to correctly identify pixels
                // outside the screen boundary. Clamping before the SDF maps all external
                // pixels to dist==0 (screen edge), suppressing glow at all four edges.
                vec2 rawScreenUV = (vUV - (0.5 - halfScreen)) / (2.0 * halfScreen);

                // Rounded-rect SDF — same parameters as the screen texture shader.
                // aspect = QUAD_HALF_W / QUAD_HALF_H = 1.25 / 0.703
                const float aspect = 1.778;
                const float cornerRadius = 0.07;
                vec2 p = (rawScreenUV - 0.5) * vec2(aspect, 1.0);
                vec2 qr = abs(p) - vec2(0.5 * aspect - cornerRadius, 0.5 - cornerRadius);
                float dist = length(max(qr, 0.0)) + min(max(qr.x, qr.y), 0.0) - cornerRadius;

                // Inside the rounded screen: output nothing (additive blend leaves screen intact)
                if (dist <= 0.0) { fragColor = vec4(0.0); return; }

                // Falloff metric. The rectangular part (max of per-axis edge distance)
                // hugs the screen but reads as a box; blending in an elliptical part
                // (radial distance from screen centre) rounds the corners and softens the
                // whole thing into an oval bloom. GLOW_ROUND: 0 = box, 1 = full oval.
                const float GLOW_ROUND = 0.6;
                vec2 fromCenter = abs(vUV - 0.5);
                float edgeX = (fromCenter.x - halfScreen) / halfScreen;
                float edgeY = (fromCenter.y - halfScreen) / halfScreen;
                float rectF  = max(edgeX, edgeY);
                float ellipF = length(fromCenter / halfScreen) - 1.0;
                float edgeFactor = mix(rectF, ellipF, GLOW_ROUND);
                // Same two-layer Gaussian + vignette as before, so spread/intensity match.
                float glow = (exp(-edgeFactor * edgeFactor * 8.0) * 0.75
                           + exp(-edgeFactor * edgeFactor * 2.0) * 0.25)
                           * (1.0 - smoothstep(0.55, 1.0, edgeFactor));

                vec2 screenUV = clamp(rawScreenUV, 0.0, 1.0);

                if (uPreset == 99) { // disabled — Glowing Effect tab hidden
                    vec3 baseColor = texture(uAuraTexture, screenUV).rgb;

                    vec2 cv = vUV - vec2(0.5);
                    float angle = atan(cv.y, cv.x);
                    float t1 = uTime * 2.8;
                    float t2 = uTime * 1.5;

                    // Two independent noise layers in p-space (SDF coords, proper 2D range)
                    float n1 = noise(vec2(p.x * 8.0 + t2 * 0.3,  p.y * 8.0  - t1 * 0.4));
                    float n2 = noise(vec2(p.x * 14.0 - t1 * 0.5, p.y * 14.0 + t2 * 0.6));

                    // Ridge EACH independently, then MULTIPLY — gives very sparse isolated peaks.
                    // Blending before ridging (prev attempt) produced near-uniform ~0.5 output.
                    float r1 = 1.0 - abs(n1 * 2.0 - 1.0);
                    float r2 = 1.0 - abs(n2 * 2.0 - 1.0);
                    float flames = pow(r1 * r2, 2.0); // very sparse sharp spikes

                    // Ignition gate as a hard threshold: ~30% of frame is "on fire" at any moment
                    float gate = noise(vec2(angle * 2.0, uTime * 0.9));
                    float ignite = smoothstep(0.35, 0.65, gate);

                    float fire = flames * ignite;

                    float env      = exp(-dist * 10.0);
                    float baseLine = exp(-dist * 90.0) * 0.25;

                    fragColor = vec4(baseColor * uIntensity * (fire * env * 9.0 + baseLine), 0.0);
                } else {
                    // Preset 0 (Ambient Halo) and all others: pristine 1:1 glow
                    vec3 color = texture(uAuraTexture, screenUV).rgb;

                    // A: stronger re-saturation. The blur chain averages colours toward
                    // grey, so the glow reads white-ish; push chroma back out harder.
                    // mix() from luma leaves grey areas grey (no neon) and only lifts
                    // pixels that carry real chroma.
                    float luma = dot(color, vec3(0.299, 0.587, 0.114));
                    float sat = uSaturation * 1.6;
                    color = max(mix(vec3(luma), color, sat), 0.0);

                    vec3 outc = color * uIntensity * glow;

                    // B: keep hue as the glow brightens. Additive blending makes every
                    // bright colour climb toward white; the max-channel limiter keeps a
                    // clipping colour in-gamut, then we re-assert chroma once more so
                    // intensity doesn't wash the colour back out.
                    float m = max(outc.r, max(outc.g, outc.b));
                    if (m > 1.0) outc /= m;
                    float ol = dot(outc, vec3(0.299, 0.587, 0.114));
                    outc = max(mix(vec3(ol), outc, 1.25), 0.0);

                    fragColor = vec4(outc, 0.0);
                }
            }
        """
    }
    
    // Shader programs
    private var downsampleProgram: Int = 0        // Pass 1
    /**
     * GL program names. Each stays 0 until init(), and is also 0 if compiling or linking failed;
     * release() skips any that are 0.
     */
    private var blurHorizontalProgram: Int = 0    // Pass 2
    private var blurVerticalProgram: Int = 0      // Pass 3
    private var auraLightProgram: Int = 0         // Pass 4
    
    // Framebuffer objects and textures
    private var quadVBO = 0
    /**
     * Buffer names for the one shared quad (four interleaved vertices and six indices), which all
     * four passes draw.
     */
    private var quadEBO = 0
    /**
     * One framebuffer per intermediate pass, each with a single colour attachment: the texture
     * below that carries the same pass name.
     */
    private var downsampleFBO = 0
    private var blurHorizontalFBO = 0
    private var blurVerticalFBO = 0
    /**
     * Intermediate 64×36 textures in pipeline order. The downsample feeds the horizontal blur,
     * which feeds the vertical blur, whose output the glow samples.
     */
    private var downsampleTexture = 0
    private var blurHorizontalTexture = 0
    private var blurVerticalTexture = 0
    
    // Settings
    private var intensityLevel: IntensityLevel = IntensityLevel.VERY_HIGH
    /**
     * Brightness multiplier sent as uIntensity. Any channel the multiplied colour pushes past 1 is
     * scaled back by the shader's max-channel limiter.
     */
    var intensity: Float = 1.0f
    set(value) {
        // Clamped on every write: 5 becomes 3 and -0.5 becomes 0.
        field = value.coerceIn(0f, 3.0f)
    }
    
    /**
     * Drives both the glow quad's size and the uExpansion uniform, so the shader's idea of where
     * the screen sits inside the quad matches the geometry.
     */
    private var glowExpansion: GlowExpansion = GlowExpansion.EXPANSION_110
    /**
     * Checked first by both updateBlur and renderGlow; when false, neither one touches GL state.
     */
    private var isEnabled: Boolean = true
    
    // Start time for animated glow effects — initialised at construction, not first frame
    private val startTimeMs = System.currentTimeMillis()

    // Screen mesh info
    private var screenPosition: FloatArray = floatArrayOf(0f, 0f, 0f)
    private var screenScale: Float = 1f
    /**
     * World-space width and height of the screen, written in place by updateScreenPosition. The
     * 2.5 : 1.40625 ratio is 16:9, which matches the 1.778 aspect hard-coded in the glow shader's
     * distance function.
     */
    private var screenSize: FloatArray = floatArrayOf(2.5f, 1.406f)
    /**
     * Sent unchanged as uPreset on each glow draw.
     */
    private var currentPreset: Int = PRESET_DEFAULT_GLOW

    // Optional rotation applied to the glow quad
    private var screenRotation: FloatArray? = null
    /**
     * Extra z added to the glow quad's translation, on top of HALO_DEPTH.
     */
    private var screenCurveForward: Float = 0f
    
    // Matrices
    private val modelMatrix = FloatArray(16)
    /**
     * Despite its name, holds the full model-view-projection product computed in
     * renderFinalAuraLight (the caller's view-projection times modelMatrix), which is then
     * uploaded as uMVPMatrix.
     */
    private val viewProjectionMatrix = FloatArray(16)
    /**
     * Uploaded as uMVPMatrix in the three blur-chain passes, so the quad's -1..1 corners land
     * exactly on the 64×36 viewport corners.
     */
    private val identityMatrix = FloatArray(16).apply { Matrix.setIdentityM(this, 0) }
    
    // Temporary state for save/restore
    private var savedViewport = IntArray(4)
    /**
     * Together with savedViewport, holds the caller's framebuffer binding, captured at the start
     * of updateBlur and rebound at its end.
     */
    private var savedSwapchainFBO = 0
    
    // Debug mode for testing
    private var debugMode: DebugMode = DebugMode.COMBINED
    
    // Blur strength setting
    private var blurStrength: BlurStrength = BlurStrength.MEDIUM

    /**
     * Clamped to 0..2 by setSaturation and used only by the downsample pass; the glow pass reads
     * its saturation from Prefs.saturation instead.
     */
    private var saturation: Float = 1.0f

    /**
     * Name of the final blurred, mipmapped texture. It is 0 before init(), and its contents mean
     * something only after updateBlur has run.
     */
    val blurredTextureId: Int
        get() = blurVerticalTexture
    
    enum class IntensityLevel(val value: Float) {
        VERY_LOW(0.5f),
        LOW(1.0f),
        MEDIUM(2.0f),
        HIGH(3.0f),
        VERY_HIGH(1.0f)
    }
    
    /**
     * Glow quad half-size relative to the screen. The quad spans ±(screen size × value), so at 1.1
     * it is 2.2 screen widths across. The shader's halfScreen is then 0.25 / 1.1 ≈ 0.227, which
     * places the screen between UV 0.273 and 0.727.
     */
    enum class GlowExpansion(val value: Float) {
        EXPANSION_110(1.1f),
        EXPANSION_120(1.2f),
        EXPANSION_125(1.25f),
        EXPANSION_150(1.5f),
        EXPANSION_175(1.75f),
        EXPANSION_200(2.00f)
    }

    /**
     * Multiplies the spacing between blur taps; each tap sits i × strength texels away for i =
     * 1..4. LOW reaches 4 texels from the centre and EXTREME reaches 16, a quarter of the 64-texel
     * width. Above 1, the taps land on every second, third or fourth texel instead of adjacent
     * ones.
     */
    enum class BlurStrength(val value: Float) {
        LOW(1.0f),      // minimal blur — preserves color/structure
        MEDIUM(2.0f),   // balanced soft blur
        HIGH(3.0f),     // wide glow spread
        EXTREME(4.0f)   // maximum blur — very soft halo
    }
    
    /**
     * SCREEN_ONLY also skips the blur passes in updateBlur, so the blurred texture keeps whatever
     * it last held.
     */
    enum class DebugMode {
        SCREEN_ONLY,          // No glow is rendered
        AURALIGHT_ONLY,       // Glow alone over a cleared black background
        COMBINED              // Glow drawn over the existing scene
    }
    
    /**
     * Must run on the thread that owns a current OpenGL ES 3.0 context, before any render call.
     * The three steps do not depend on one another, but every draw needs all of them.
     */
    fun init() {
        compileShaders()
        createQuadGeometry()
        createFramebuffers()
        Log.d(LOG_TAG, "AuraLightHalo: Initialized blurred screen projection pipeline")
    }
    
    /**
     * Must run on the same GL context as init(). Program names of 0 are skipped here, and the
     * buffer, texture and framebuffer delete calls ignore any 0 entries.
     */
    fun release() {
        if (downsampleProgram != 0) GLES30.glDeleteProgram(downsampleProgram)
        if (blurHorizontalProgram != 0) GLES30.glDeleteProgram(blurHorizontalProgram)
        if (blurVerticalProgram != 0) GLES30.glDeleteProgram(blurVerticalProgram)
        if (auraLightProgram != 0) GLES30.glDeleteProgram(auraLightProgram)
        
        if (quadVBO != 0 || quadEBO != 0) {
            GLES30.glDeleteBuffers(2, intArrayOf(quadVBO, quadEBO), 0)
        }
        
        releaseFramebuffers()
        Log.d(LOG_TAG, "AuraLightHalo: Released OpenGL resources")
    }
    
    /**
     * Stores placement for the next glow draw. position needs at least three entries, and
     * rotation, when given, is read by Matrix.multiplyMM as a 16-element column-major 4×4 matrix.
     * Both arrays are cloned, so the caller may reuse its own arrays afterwards.
     */
    fun updateScreenPosition(
        position: FloatArray,
        scale: Float,
        rotation: FloatArray? = null,
        curveForward: Float = 0f
    ) {
        this.screenPosition = position.clone()
        this.screenScale = scale
        // Update screen size based on scale (base size: 2.5×1.40625)
        this.screenSize[0] = 2.5f * scale
        this.screenSize[1] = 1.40625f * scale
        this.screenRotation = rotation?.clone()   // null = reset to flat billboard
        this.screenCurveForward = curveForward    // extra z offset for the glow quad
    }

    fun setDebugMode(mode: DebugMode) {
        debugMode = mode
    }

    fun setBlurStrength(strength: BlurStrength) {
        blurStrength = strength
    }

    fun setGlowExpansion(expansion: GlowExpansion) {
        glowExpansion = expansion
    }

    fun setIntensityLevel(level: IntensityLevel) {
        intensityLevel = level
    }

    fun setSaturation(value: Float) {
        // Clamped to 0..2, so 2.5 becomes 2; the new value takes effect at the next downsample
        // pass.
        saturation = value.coerceIn(0f, 2f)
    }

    fun setPreset(presetId: Int) {
        currentPreset = presetId
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }
    
    /**
     * Runs the blur passes and then draws the glow.
     * updateBlur() and renderGlow() can also be called separately.
     */
    fun render(sourceTextureId: Int, viewProjectionMatrix: FloatArray) {
        // The blur must run first, because renderGlow samples blurVerticalTexture, which would
        // otherwise still hold the previous frame's image.
        updateBlur(sourceTextureId)
        renderGlow(viewProjectionMatrix)
    }

    /**
     * Runs passes 1 to 3 into the offscreen 64×36 targets. It changes the bound program and the
     * texture on unit 0, but restores the caller's viewport and framebuffer so the next draw lands
     * where it did before.
     */
    fun updateBlur(sourceTextureId: Int) {
        if (!isEnabled) return
        if (debugMode == DebugMode.SCREEN_ONLY) return

        // Saved before any pass rebinds, because each pass sets its own 64×36 viewport and
        // framebuffer.
        GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, savedViewport, 0)
        val tmp = IntArray(1)
        GLES30.glGetIntegerv(GLES30.GL_FRAMEBUFFER_BINDING, tmp, 0)
        savedSwapchainFBO = tmp[0]

        // The passes form a fixed chain in which each reads the texture the previous one wrote, so
        // reordering them would blur stale or empty data.
        renderDownsample(sourceTextureId, identityMatrix)
        renderBlurHorizontal(identityMatrix)
        renderBlurVertical(identityMatrix)  // also calls glGenerateMipmap

        GLES30.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, savedSwapchainFBO)
    }

    /**
     * Draws the glow into whatever framebuffer is currently bound, using the caller's
     * view-projection; it does not run the blur itself.
     */
    fun renderGlow(viewProjectionMatrix: FloatArray) {
        if (!isEnabled) return
        if (debugMode == DebugMode.SCREEN_ONLY) return

        // COMBINED falls to the else branch; SCREEN_ONLY never reaches this point because of the
        // early return above.
        when (debugMode) {
            DebugMode.AURALIGHT_ONLY -> renderAuraLightOnly(viewProjectionMatrix)
            else -> renderFinalAuraLight(viewProjectionMatrix)
        }
    }
    
    /**
     * The two blur programs link the same vertex source, but each createProgram call compiles its
     * own fresh shader objects.
     */
    private fun compileShaders() {
        downsampleProgram = createProgram(DOWNSAMPLE_VERTEX_SHADER, DOWNSAMPLE_FRAGMENT_SHADER)
        blurHorizontalProgram = createProgram(BLUR_VERTEX_SHADER, BLUR_HORIZONTAL_FRAGMENT_SHADER)
        blurVerticalProgram = createProgram(BLUR_VERTEX_SHADER, BLUR_VERTICAL_FRAGMENT_SHADER)
        auraLightProgram = createProgram(AURALIGHT_VERTEX_SHADER, AURALIGHT_FRAGMENT_SHADER)
    }
    
    /**
     * One quad serves every pass: with the identity matrix it fills the 64×36 viewport, and in the
     * glow pass the model matrix stretches it around the screen.
     */
    private fun createQuadGeometry() {
        // Full-screen quad geometry (position + UV)
        // UV: V runs top-down, (0,0) = top-left, (1,1) = bottom-right
        // Vertex data: [x, y, z, u, v] for each vertex
        val vertices = floatArrayOf(
            // Position (x, y, z)    UV (u, v)
            -1f, -1f, 0f,             0f, 1f,  // bottom-left
             1f, -1f, 0f,             1f, 1f,  // bottom-right
             1f,  1f, 0f,             1f, 0f,  // top-right
            -1f,  1f, 0f,             0f, 0f   // top-left
        )
        
        // Index buffer for two triangles (counter-clockwise winding)
        val indices = intArrayOf(
            0, 1, 2,  // First triangle: bottom-left, bottom-right, top-right
            0, 2, 3   // Second triangle: bottom-left, top-right, top-left
        )
        
        // glBufferData copies from direct buffers in native byte order. position(0) rewinds after
        // put so the copy starts at the first element; each float and each int takes four bytes.
        val vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .also { it.put(vertices).position(0) }
        
        val indexBuffer = ByteBuffer.allocateDirect(indices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asIntBuffer()
            .also { it.put(indices).position(0) }
        
        // One glGenBuffers call yields both names: index 0 holds the vertices and index 1 the
        // indices.
        val vbos = IntArray(2)
        GLES30.glGenBuffers(2, vbos, 0)
        quadVBO = vbos[0]
        quadEBO = vbos[1]
        
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, quadVBO)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertices.size * 4, vertexBuffer, GLES30.GL_STATIC_DRAW)
        
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, quadEBO)
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices.size * 4, indexBuffer, GLES30.GL_STATIC_DRAW)
        
        // Unbound so that later GL code cannot write into these buffers by accident; renderQuad
        // rebinds both before every draw.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }
    
    /**
     * Allocates storage only (null data), so the contents are undefined until the first updateBlur
     * writes them.
     */
    private fun createFramebuffers() {
        // Create downsample and blur textures
        val texIds = IntArray(3)
        GLES30.glGenTextures(3, texIds, 0)
        downsampleTexture = texIds[0]
        blurHorizontalTexture = texIds[1]
        blurVerticalTexture = texIds[2]
        
        // Configure the downsample and horizontal blur textures (64×36, linear filtering)
        intArrayOf(downsampleTexture, blurHorizontalTexture).forEach { texId ->
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texId)
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, DOWNSAMPLE_WIDTH, DOWNSAMPLE_HEIGHT, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            // Clamped, so blur taps at one border don't wrap round to the opposite one.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        }
        // The final blur texture gets a mipmap chain and trilinear filtering;
        // renderBlurVertical() regenerates the mip levels each frame.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, blurVerticalTexture)
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, DOWNSAMPLE_WIDTH, DOWNSAMPLE_HEIGHT, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
        // Run once on the empty level 0 so the texture holds its full mip chain (64×36 down to
        // 1×1, seven levels). This makes it complete under a mipmap min filter before the first
        // blur.
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        
        // Create FBOs
        val fboIds = IntArray(3)
        // Each framebuffer is paired with the texture generated at the same index.
        GLES30.glGenFramebuffers(3, fboIds, 0)
        downsampleFBO = fboIds[0]
        blurHorizontalFBO = fboIds[1]
        blurVerticalFBO = fboIds[2]
        
        // Attach textures to FBOs
        // Pass 1: Downsample
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, downsampleFBO)
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, downsampleTexture, 0)
        
        // Pass 2: Horizontal blur
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, blurHorizontalFBO)
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, blurHorizontalTexture, 0)
        
        // Pass 3: Vertical blur - attach to blurVerticalFBO
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, blurVerticalFBO)
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, blurVerticalTexture, 0)
        
        // Unbind
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    }
    
    /**
     * Deletes all three textures and all three framebuffers, one call each; GL ignores any names
     * that are still 0.
     */
    private fun releaseFramebuffers() {
        // Release textures
        GLES30.glDeleteTextures(3, intArrayOf(downsampleTexture, blurHorizontalTexture, blurVerticalTexture), 0)

        // Release FBOs
        GLES30.glDeleteFramebuffers(3, intArrayOf(downsampleFBO, blurHorizontalFBO, blurVerticalFBO), 0)
    }
    
    /**
     * Pass 1: Downsample to 64×36, filling the framebuffer exactly
     */
    private fun renderDownsample(sourceTextureId: Int, mvpMatrix: FloatArray) {
        // Binds the target and sets the viewport before drawing, so the quad covers exactly the
        // 64×36 texture.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, downsampleFBO)
        GLES30.glViewport(0, 0, DOWNSAMPLE_WIDTH, DOWNSAMPLE_HEIGHT)
        
        GLES30.glUseProgram(downsampleProgram)
        
        // The identity MVP keeps the quad at clip-space ±1, so it covers the whole viewport.
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(downsampleProgram, "uMVPMatrix"), 1, false, identityMatrix, 0)
        // Sampler unit 0 matches the glActiveTexture call below.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(downsampleProgram, "uTexture"), 0)
        GLES30.glUniform1f(GLES30.glGetUniformLocation(downsampleProgram, "uSaturation"), saturation)
        
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        // The shader makes one texture() read per output texel. With a 1920-wide source, each
        // output texel stands for 30 source texels, and how many of them contribute depends on the
        // source texture's own filter and mip settings.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sourceTextureId)
        
        // Draw full-screen quad
        renderQuad(downsampleProgram)
    }
    
    /**
     * Pass 2: Horizontal Gaussian blur
     */
    private fun renderBlurHorizontal(mvpMatrix: FloatArray) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, blurHorizontalFBO)
        GLES30.glViewport(0, 0, DOWNSAMPLE_WIDTH, DOWNSAMPLE_HEIGHT)

        GLES30.glUseProgram(blurHorizontalProgram)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(blurHorizontalProgram, "uMVPMatrix"), 1, false, identityMatrix, 0)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(blurHorizontalProgram, "uTexture"), 0)
        // 1/64 ≈ 0.0156 in UV; at MEDIUM strength the outermost taps sit 8 texels (0.125 UV) on
        // either side. Taps past the border repeat the edge texel because of CLAMP_TO_EDGE.
        GLES30.glUniform1f(GLES30.glGetUniformLocation(blurHorizontalProgram, "uTexelSize"), 1.0f / DOWNSAMPLE_WIDTH)
        // The shader's nine weights sum to about 0.99999 (0.227027 + 2 × 0.3864862), and it
        // divides by that sum, so a flat region keeps its input colour at any strength.
        GLES30.glUniform1f(GLES30.glGetUniformLocation(blurHorizontalProgram, "uBlurStrength"), blurStrength.value)

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        // Reads pass 1's output while writing pass 2's texture; the separate framebuffers keep
        // source and target apart.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, downsampleTexture)

        renderQuad(blurHorizontalProgram)
    }
    
    /**
     * Pass 3: Vertical Gaussian blur
     */
    private fun renderBlurVertical(mvpMatrix: FloatArray) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, blurVerticalFBO)
        GLES30.glViewport(0, 0, DOWNSAMPLE_WIDTH, DOWNSAMPLE_HEIGHT)
        
        GLES30.glUseProgram(blurVerticalProgram)
        GLES30.glUniformMatrix4fv(GLES30.glGetUniformLocation(blurVerticalProgram, "uMVPMatrix"), 1, false, identityMatrix, 0)
        GLES30.glUniform1i(GLES30.glGetUniformLocation(blurVerticalProgram, "uTexture"), 0)
        // The vertical step uses the height: 1/36 ≈ 0.0278 UV, so at the same strength a vertical
        // tap covers a larger share of the image than a horizontal one.
        GLES30.glUniform1f(GLES30.glGetUniformLocation(blurVerticalProgram, "uTexelSize"), 1.0f / DOWNSAMPLE_HEIGHT)
        GLES30.glUniform1f(GLES30.glGetUniformLocation(blurVerticalProgram, "uBlurStrength"), blurStrength.value)
        
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        // Reads the horizontal result to complete a separable blur. The two 9-tap passes give the
        // effect of a 9×9 kernel with 18 reads per texel instead of 81.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, blurHorizontalTexture)
        
        renderQuad(blurVerticalProgram)

        // Build the mipmap chain from the freshly written blurVerticalTexture.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, blurVerticalTexture)
        // Regenerated after every vertical pass so the smaller levels match the new image, since
        // the glow pass's LINEAR_MIPMAP_LINEAR filter may read them.
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
        // Leaves texture unit 0 with no texture bound.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
    }
    
    /**
     * Pass 4: AuraLight™ glow
     * Draws the expanded glow quad around the screen with additive blending
     */
    private fun renderFinalAuraLight(viewProjectionMatrix: FloatArray) {
        // Draws into the currently bound framebuffer; updateBlur must already have filled
        // blurVerticalTexture this frame.
        GLES30.glUseProgram(auraLightProgram)
        
        // Glow quad = screen size scaled by the expansion factor
        val actualScale = glowExpansion.value
        // These are the quad's half-extents, since its vertices sit at ±1. With the default 2.5 ×
        // 1.40625 screen and 1.1 expansion, the quad spans 5.5 × 3.09375 world units.
        val screenWidth = screenSize[0] * actualScale
        val screenHeight = screenSize[1] * actualScale

        // Build model matrix: translate, optional rotation, scale.
        // When screenRotation is null this draws a flat billboard.
        Matrix.setIdentityM(modelMatrix, 0)
        // The matrix is built as translate × rotation × scale, so each vertex is scaled first,
        // then rotated, then moved to the screen position.
        Matrix.translateM(modelMatrix, 0, screenPosition[0], screenPosition[1], screenPosition[2] + HALO_DEPTH + screenCurveForward)
        screenRotation?.let { rot ->
            val tmp = FloatArray(16)
            // Android's multiplyMM gives undefined results when its output overlaps an input,
            // hence the temporary array before copying back.
            Matrix.multiplyMM(tmp, 0, modelMatrix, 0, rot, 0)
            System.arraycopy(tmp, 0, modelMatrix, 0, 16)
        }
        Matrix.scaleM(modelMatrix, 0, screenWidth, screenHeight, 1f)
        
        // Column-major product, with the caller's view-projection on the left and the model matrix
        // on the right.
        Matrix.multiplyMM(this.viewProjectionMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0)
        
        val mvpLocation = GLES30.glGetUniformLocation(auraLightProgram, "uMVPMatrix")
        GLES30.glUniformMatrix4fv(mvpLocation, 1, false, this.viewProjectionMatrix, 0)
        
        GLES30.glUniform1i(GLES30.glGetUniformLocation(auraLightProgram, "uAuraTexture"), 0)
        // uIntensity scales the shader's falloff. The falloff is 1.0 at the screen edge
        // (edgeFactor 0) and about 0.25 at edgeFactor 0.5 (0.75·e^-2 + 0.25·e^-0.5). From
        // edgeFactor 1 outward it is 0, where the smoothstep vignette ends it.
        GLES30.glUniform1f(GLES30.glGetUniformLocation(auraLightProgram, "uIntensity"), intensity)
        // Tells the shader where the screen sits inside the quad, as halfScreen = 0.25 /
        // expansion. At 2.0 that is 0.125, so the screen fills UV 0.375 to 0.625. Along the
        // horizontal centre line, the glow then reaches edgeFactor 1, and fades to zero, at 0.25
        // from the centre, half-way to the quad edge.
        GLES30.glUniform1f(GLES30.glGetUniformLocation(auraLightProgram, "uExpansion"), glowExpansion.value)
        // Seconds since construction. In the shader only the uPreset == 99 branch reads uTime.
        GLES30.glUniform1f(GLES30.glGetUniformLocation(auraLightProgram, "uTime"), (System.currentTimeMillis() - startTimeMs) / 1000f)
        // Saturation from Prefs, clamped to [0, 2.5]; the fragment shader multiplies it by 1.6.
        GLES30.glUniform1f(GLES30.glGetUniformLocation(auraLightProgram, "uSaturation"), Prefs.saturation.coerceIn(0f, 2.5f))
        // Only 99 selects the animated noise branch; every other id, including both PRESET
        // constants, takes the re-saturated glow branch. That branch also limits an over-bright
        // colour by its largest channel, e.g. (1.5, 0.6, 0.3) becomes (1.0, 0.4, 0.2).
        GLES30.glUniform1i(GLES30.glGetUniformLocation(auraLightProgram, "uPreset"), currentPreset)
        
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        // Outside the screen, the shader samples this texture at the clamped nearest screen UV, so
        // each glow pixel takes the blurred frame's colour at the closest screen edge.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, blurVerticalTexture)
        
        // Enable additive blending to create glow overlay
        GLES30.glEnable(GLES30.GL_BLEND)
        // Source and destination are summed. The shader writes 0 inside the rounded screen, so
        // those pixels stay unchanged.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE)  // Additive blending
        
        // Restrict color writes to RGB only so the glow leaves destination alpha untouched.
        GLES30.glColorMask(true, true, true, false)

        // With depth testing off, the glow is drawn whatever the depth buffer holds at its
        // position.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        renderQuad(auraLightProgram)

        // Restore color mask and GL state
        GLES30.glColorMask(true, true, true, true)
        GLES30.glDisable(GLES30.GL_BLEND)
        // After this call, blending is disabled and depth testing enabled, whatever their state
        // was before.
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
    }
    
    /**
     * Debug mode: Render AuraLight™ effect alone to test visibility
     */
    private fun renderAuraLightOnly(viewProjectionMatrix: FloatArray) {
        // Clear the current framebuffer to black first
        GLES30.glClearColor(0f, 0f, 0f, 1f)
        // Clears colour only; the depth buffer is left as it was.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        
        // Render AuraLight™ glow effect only (no background)
        renderFinalAuraLight(viewProjectionMatrix)
    }
    
    /**
     * The caller must already have the program in use. Attribute locations are looked up by name
     * on each draw, and every vertex shader here declares both aPosition and aUV.
     */
    private fun renderQuad(shaderProgram: Int) {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, quadVBO)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, quadEBO)
        
        // Position attribute
        val posAttrib = GLES30.glGetAttribLocation(shaderProgram, "aPosition")
        GLES30.glEnableVertexAttribArray(posAttrib)
        // Stride of 20 bytes (five floats), with position at byte 0 and UV at byte 12.
        GLES30.glVertexAttribPointer(posAttrib, 3, GLES30.GL_FLOAT, false, 5 * 4, 0)
        
        // UV attribute
        val uvAttrib = GLES30.glGetAttribLocation(shaderProgram, "aUV")
        GLES30.glEnableVertexAttribArray(uvAttrib)
        GLES30.glVertexAttribPointer(uvAttrib, 2, GLES30.GL_FLOAT, false, 5 * 4, 3 * 4)
        
        // Six 32-bit indices forming two triangles; GL_UNSIGNED_INT indices are core in OpenGL ES
        // 3.0.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_INT, 0)
        
        // Disabled and unbound after each draw so that no attribute or buffer state carries over
        // into other code.
        GLES30.glDisableVertexAttribArray(posAttrib)
        GLES30.glDisableVertexAttribArray(uvAttrib)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0)
    }
    
    /**
     * Returns a linked program, or 0 if either shader failed to compile or the link failed; the
     * error text goes to the log.
     */
    private fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, vertexSource)
        val fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource)
        
        // Stops before creating a program when either compile has failed.
        if (vertexShader == 0 || fragmentShader == 0) return 0
        
        val program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vertexShader)
        GLES30.glAttachShader(program, fragmentShader)
        GLES30.glLinkProgram(program)
        
        // Check linking status
        val linkStatus = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] == 0) {
            Log.e(LOG_TAG, "Program linking failed: ${GLES30.glGetProgramInfoLog(program)}")
            GLES30.glDeleteProgram(program)
            return 0
        }
        
        // Shaders are linked into the program and can be deleted
        GLES30.glDeleteShader(vertexShader)
        // Attached shaders are only flagged for deletion here; GL frees them when the program
        // itself is deleted.
        GLES30.glDeleteShader(fragmentShader)
        
        return program
    }
    
    /**
     * Returns the shader name, or 0 after logging the compile log and deleting the failed shader.
     */
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, source)
        GLES30.glCompileShader(shader)
        
        val compileStatus = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            Log.e(LOG_TAG, "Shader compilation failed: ${GLES30.glGetShaderInfoLog(shader)}")
            GLES30.glDeleteShader(shader)
            return 0
        }
        
        return shader
    }
}
