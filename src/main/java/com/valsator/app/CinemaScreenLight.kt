/*
 * Turns a movie texture into a 3x2 grid of slowly adapting linear colours, and supplies GLSL
 * snippets that turn those six colours into room lighting. update draws one triangle into a 3x2
 * framebuffer that reads the source and the previous grid, then blends towards the new samples at
 * time-based rates. Two textures alternate so a pass never reads the texture it writes. All GL
 * state the pass touches is captured beforehand and restored in a finally block. GL objects are
 * created lazily on the first real update, so calls need a current GLES 3.0 context; texture
 * reports 0 until a pass has completed.
 */
package com.valsator.app

import android.opengl.GLES30
import android.util.Log

/**
 * Samples the movie into 3x2 colour zones on the GPU and provides the GLSL
 * that lights the room from them.
 */
class CinemaScreenLight {
    companion object {
        /**
         * Fragment-side helpers: screenIrradiance ignores p and n and returns the interpolated
         * vScreenIrradiance. The dither adds a fixed per-pixel hash in the range ±0.5/255. Its
         * weight is a smoothstep that is 0 at colour 0 and 1 from 2/255 up, so exact black
         * receives no noise.
         */
        const val GLSL = """
            uniform highp sampler2D uScreenLight;
            uniform float uScreenLightStrength;
            uniform vec3 uScreenCentre;
            uniform vec2 uScreenSize;
            in highp vec3 vScreenIrradiance;
            bool receivesScreenLight() {
                // The six emitter weights are nonnegative. Exact zero means the
                // surface receives no light (not a threshold that crushes dim films).
                // Usually coherent across a face; skip gamma round trips on dark backs.
                return dot(vScreenIrradiance,vec3(1.0)) > 0.0;
            }
            // Dither the final display-encoded result, after house dimming AND movie
            // light. Static sub-LSB noise avoids animated sparkle; black stays black.
            vec3 ditherScreenLightOutput(vec3 colour) {
                vec2 p = floor(gl_FragCoord.xy);
                vec3 noise = fract(52.9829189 * fract(vec3(
                    dot(p,vec2(0.06711056,0.00583715)),
                    dot(p+vec2(17.0,31.0),vec2(0.06711056,0.00583715)),
                    dot(p+vec2(47.0,13.0),vec2(0.06711056,0.00583715))))) - 0.5;
                vec3 weight = smoothstep(vec3(0.0),vec3(2.0/255.0),colour);
                return clamp(colour + noise * weight / 255.0,0.0,1.0);
            }
            vec3 screenIrradiance(vec3 p, vec3 n) {
                // Perspective-correct interpolation of low-frequency incident light.
                // Material response and display dithering remain per pixel.
                return vScreenIrradiance;
            }
        """

        /**
         * For a point p with normal n, this weights one emitter centred at offset×uScreenSize from
         * the screen centre. The offsets ±1/3 across and ±1/4 up are the centres of a 3x2 grid.
         * The squared distance is floored at 0.04. Dividing n·delta × delta.z by d2 gives the
         * product of the two cosines for unit n, with the screen assumed to face +z. The falloff
         * is mix(1.35, 0.70)/(1+0.65·sd2): sd2=4 gives 1.35/3.6=0.375, and sd2=25 gives
         * 0.70/17.25≈0.041.
         */
        private const val WEIGHTS_GLSL = """
            float screenRegionWeight(vec3 p, vec3 n, vec2 offset, float scale) {
                vec3 delta=uScreenCentre+vec3(offset*uScreenSize,0.0)-p;
                float d2=max(dot(delta,delta),0.04);
                float cosines=max(dot(n,delta),0.0)*max(delta.z,0.0)/d2;
                float sd2=d2*scale;
                return cosines*mix(1.35,0.70,smoothstep(4.0,25.0,sd2))/(1.0+0.65*sd2);
            }
            vec3 evaluateScreenLight(vec3 p, vec3 n) {
                if (uScreenLightStrength <= 0.0) return vec3(0.0);
                float s=vScreenDistanceScale;
                return vScreenC0*screenRegionWeight(p,n,vec2(1.0/3.0,0.25),s)
                     + vScreenC1*screenRegionWeight(p,n,vec2(0.0,0.25),s)
                     + vScreenC2*screenRegionWeight(p,n,vec2(-1.0/3.0,0.25),s)
                     + vScreenC3*screenRegionWeight(p,n,vec2(1.0/3.0,-0.25),s)
                     + vScreenC4*screenRegionWeight(p,n,vec2(0.0,-0.25),s)
                     + vScreenC5*screenRegionWeight(p,n,vec2(-1.0/3.0,-0.25),s);
            }
        """

        /**
         * Vertex-side setup. WEIGHTS_GLSL is appended because it reads the vScreenC* and
         * vScreenDistanceScale globals declared here. Texels are squared to undo square-root
         * storage; texel (0,0) alpha carries the whole-screen energy. energyScale only reduces the
         * zones, capping their mean luminance at 1.5× that energy: mean 0.4 with energy 0.1 gives
         * min(1, 0.15/0.4)=0.375. The gain divides by six because six emitters are summed. A
         * screen area above the constant shrinks the distance scale, e.g. area 17.707 gives 0.5.
         */
        val VERTEX_GLSL = """
            uniform highp sampler2D uScreenLight;
            uniform float uScreenLightStrength;
            uniform vec2 uScreenSize;
            uniform vec3 uScreenCentre;
            vec3 vScreenC0, vScreenC1, vScreenC2, vScreenC3, vScreenC4, vScreenC5;
            float vScreenDistanceScale;
            out highp vec3 vScreenIrradiance;
            void prepareScreenLight() {
                vScreenC0=vec3(0.0); vScreenC1=vec3(0.0); vScreenC2=vec3(0.0);
                vScreenC3=vec3(0.0); vScreenC4=vec3(0.0); vScreenC5=vec3(0.0);
                vScreenDistanceScale=1.0;
                if (uScreenLightStrength <= 0.0) return;
                vec4 z0=texelFetch(uScreenLight,ivec2(0,0),0);
                vec3 z1=texelFetch(uScreenLight,ivec2(1,0),0).rgb;
                vec3 z2=texelFetch(uScreenLight,ivec2(2,0),0).rgb;
                vec3 z3=texelFetch(uScreenLight,ivec2(0,1),0).rgb;
                vec3 z4=texelFetch(uScreenLight,ivec2(1,1),0).rgb;
                vec3 z5=texelFetch(uScreenLight,ivec2(2,1),0).rgb;
                vec3 c0=z0.rgb*z0.rgb, c1=z1*z1, c2=z2*z2;
                vec3 c3=z3*z3, c4=z4*z4, c5=z5*z5;
                vec3 meanRadiance=(c0+c1+c2+c3+c4+c5)*(1.0/6.0);
                float energyScale=min(1.0,1.5*z0.a*z0.a/max(
                    dot(meanRadiance,vec3(0.2126,0.7152,0.0722)),0.00001));
                float gain=energyScale*uScreenLightStrength/6.0;
                vScreenC0=c0*gain; vScreenC1=c1*gain; vScreenC2=c2*gain;
                vScreenC3=c3*gain; vScreenC4=c4*gain; vScreenC5=c5*gain;
                vScreenDistanceScale=min(1.0,8.853558/max(uScreenSize.x*uScreenSize.y,0.01));
            }
            $WEIGHTS_GLSL
        """

        /**
         * Throws IllegalStateException carrying the info log. When this happens inside init,
         * program stays 0, so the next update attempts init again.
         */
        private fun compile(type: Int, src: String): Int {
            val s = GLES30.glCreateShader(type)
            GLES30.glShaderSource(s, src)
            GLES30.glCompileShader(s)
            val ok = IntArray(1)
            GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) {
                throw IllegalStateException(GLES30.glGetShaderInfoLog(s))
            }
            return s
        }

        /** 0-1 slider -> linear strength. */
        fun strengthForSlider(value: Float): Float = value.coerceIn(0f, 1f).let {
            // Eases the slider value: 0→0, 0.5→0.65×0.5×1.275≈0.414, 1→0.65, so the low end rises
            // faster than linearly.
            0.65f * it * (1.55f - it * 0.55f)
        }
    }

    /**
     * Stays 0 until init succeeds in creating the program, and update uses it as the
     * lazy-initialisation flag.
     */
    private var program = 0
    private var vao = 0
    /**
     * Ping-pong pair; fbos[i] has textures[i] as its colour attachment.
     */
    private val textures = IntArray(2)
    private val fbos = IntArray(2)
    /**
     * Index of the texture holding the newest result; each pass writes to 1 - front.
     */
    private var front = 0
    /**
     * While false, every blend factor is 1, so the first pass replaces the old contents outright,
     * and texture reports 0.
     */
    private var primed = false
    /**
     * Starts at -1, so any other first key counts as a change.
     */
    private var previousSource = -1
    private var lastUpdate = 0L
    private var sourceUniform = -1
    private var previousUniform = -1
    private var blendUniform = -1
    private var fitUniform = -1
    private val saved = SavedState()

    /**
     * Mirrors the gating in update, so a caller can skip preparing its source when nothing would
     * be drawn.
     */
    fun needsUpdate(sourceKey: Int, now: Long): Boolean =
        !primed || sourceKey != previousSource || now - lastUpdate >= 27

    /** Forces the next update to run. */
    fun reset() {
        primed = false
        lastUpdate = 0L
    }

    /** Refreshes the 3x2 colour zones from the source, at most every 27 ms once primed. */
    fun update(
        source: Int,
        sourceKey: Int,
        now: Long,
        sourceAspect: Float = 1f,
        screenAspect: Float = 1f,
        prepareSource: (() -> Unit)? = null
    ) {
        // With no source texture, the state is reset and texture reports 0 until a real source has
        // been drawn.
        if (source == 0) {
            reset()
            return
        }
        // A new source snaps in at full blend instead of fading from the previous film.
        if (sourceKey != previousSource) {
            reset()
            previousSource = sourceKey
        }
        if (primed && now - lastUpdate < 27) return
        // Captured before any state change; restore runs even if init or the draw throws.
        saved.capture()
        try {
        // Clear state left by the previous renderer so the averaging pass is not affected.
        GLES30.glDisable(GLES30.GL_SCISSOR_TEST)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glDisable(GLES30.GL_CULL_FACE)
        GLES30.glColorMask(true, true, true, true)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        if (program == 0) init()
        GLES30.glBindVertexArray(vao)
        // The callback runs before the pass's framebuffer, program and textures are bound, so it
        // may change them freely; the following lines re-establish everything the pass needs,
        // which is why the disables repeat.
        prepareSource?.invoke()
        val back = 1 - front
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbos[back])
        // One fragment per zone.
        GLES30.glViewport(0, 0, 3, 2)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
        GLES30.glDisable(GLES30.GL_BLEND)
        GLES30.glDisable(GLES30.GL_CULL_FACE)
        GLES30.glUseProgram(program)
        GLES30.glBindVertexArray(vao)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, source)
        GLES30.glUniform1i(sourceUniform, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[front])
        GLES30.glUniform1i(previousUniform, 1)
        // Exponential smoothing factor 1 - exp(-elapsed/tau). For a 27 ms step, tau 60 gives
        // ≈0.362 and tau 180 gives ≈0.139.
        val elapsed = (now - lastUpdate).coerceAtLeast(0L).toDouble()
        fun blend(tau: Double): Float =
            if (!primed) 1f else (1.0 - kotlin.math.exp(-elapsed / tau)).toFloat()
        // Fast attack, slower release, and a separate rate for colour changes.
        GLES30.glUniform3f(blendUniform,blend(60.0),blend(180.0),blend(100.0))
        // Cover the emitter: magnify only one axis; the shader discards samples outside the source.
        val aspectRatio = (sourceAspect.coerceAtLeast(0.01f) / screenAspect.coerceAtLeast(0.01f))
        // Trace: a source aspect of 2 on a screen aspect of 1 gives uFitScale (1, 2). Screen v in
        // [0,1] then maps to source v in [-0.5,1.5], so only the middle half of the grid's height
        // sees the film and the rest samples black.
        GLES30.glUniform2f(
            fitUniform,
            if (aspectRatio < 1f) 1f / aspectRatio else 1f,
            if (aspectRatio > 1f) aspectRatio else 1f
        )
        // Three vertices from gl_VertexID form one triangle covering the 3x2 viewport.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3)
        // The swap, primed and lastUpdate change only after the draw is issued, so a throw earlier
        // leaves the previous result in place.
        front = back
        primed = true
        lastUpdate = now
        } finally {
            saved.restore()
        }
    }

    /**
     * Slots in ivals: 0 and 1 hold the draw and read framebuffers, 2 the program, 3 the vertex
     * array, 4 the active texture unit, 5 and 6 the 2D textures on units 0 and 1, and 7 the array
     * buffer.
     */
    private class SavedState {
        private val ivals = IntArray(12)
        private val viewport = IntArray(4)
        private val colourMask = IntArray(4)
        private val clearColour = FloatArray(4)
        private val enables = BooleanArray(4)
        private val keys = intArrayOf(
            GLES30.GL_DRAW_FRAMEBUFFER_BINDING,
            GLES30.GL_READ_FRAMEBUFFER_BINDING,
            GLES30.GL_CURRENT_PROGRAM,
            GLES30.GL_VERTEX_ARRAY_BINDING,
            GLES30.GL_ACTIVE_TEXTURE
        )

        fun capture() {
            keys.forEachIndexed { i, k -> GLES30.glGetIntegerv(k, ivals, i) }
            GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, viewport, 0)
            GLES30.glGetIntegerv(GLES30.GL_COLOR_WRITEMASK, colourMask, 0)
            GLES30.glGetFloatv(GLES30.GL_COLOR_CLEAR_VALUE, clearColour, 0)
            GLES30.glGetIntegerv(GLES30.GL_ARRAY_BUFFER_BINDING, ivals, 7)
            // Reading per-unit bindings changes the active unit, which is why slot 4 is captured
            // first.
            for (unit in 0..1) {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit)
                GLES30.glGetIntegerv(GLES30.GL_TEXTURE_BINDING_2D, ivals, 5 + unit)
            }
            enables[0] = GLES30.glIsEnabled(GLES30.GL_DEPTH_TEST)
            enables[1] = GLES30.glIsEnabled(GLES30.GL_BLEND)
            enables[2] = GLES30.glIsEnabled(GLES30.GL_CULL_FACE)
            enables[3] = GLES30.glIsEnabled(GLES30.GL_SCISSOR_TEST)
        }

        fun restore() {
            GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, ivals[0])
            GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, ivals[1])
            GLES30.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
            GLES30.glUseProgram(ivals[2])
            GLES30.glBindVertexArray(ivals[3])
            // The array-buffer binding is global rather than vertex-array state, so it is restored
            // separately after the vertex array.
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, ivals[7])
            for (unit in 0..1) {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit)
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ivals[5 + unit])
            }
            // Restored after the loop, which leaves unit 1 active.
            GLES30.glActiveTexture(ivals[4])
            GLES30.glColorMask(
                colourMask[0] != 0, colourMask[1] != 0,
                colourMask[2] != 0, colourMask[3] != 0
            )
            GLES30.glClearColor(clearColour[0], clearColour[1], clearColour[2], clearColour[3])
            fun set(cap: Int, on: Boolean) =
                if (on) GLES30.glEnable(cap) else GLES30.glDisable(cap)
            set(GLES30.GL_DEPTH_TEST, enables[0])
            set(GLES30.GL_BLEND, enables[1])
            set(GLES30.GL_CULL_FACE, enables[2])
            set(GLES30.GL_SCISSOR_TEST, enables[3])
        }
    }

    private fun init() {
        // gl_VertexID 0, 1, 2 gives p = (0,0), (2,0), (0,2), i.e. clip (-1,-1), (3,-1), (-1,3): a
        // single triangle whose covered part is the full viewport.
        val vertex = """#version 300 es
            void main() {
                vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
                gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
            }"""
        // Each zone averages a 3×3 sample grid inside its own sixth of the fitted image, decoded
        // with a 2.2 power to approximate linear light. Every zone also computes the same
        // whole-screen mean luminance from an 8×6 grid into alpha. adaptation takes the attack
        // rate when the target exceeds the previous value by more than 2%, the release rate when
        // it falls short by more than 2%, and otherwise the colour rate.
        val fragment = """#version 300 es
            precision highp float;
            uniform highp sampler2D uSource;
            uniform highp sampler2D uPrevious;
            uniform vec3 uBlendRates; // attack 60 ms, release 180 ms, equal-energy colour 100 ms
            uniform vec2 uFitScale;
            out vec4 colour;
            vec3 sampleLinear(vec2 screenUV) {
                vec2 uv = (screenUV-0.5)*uFitScale+0.5;
                if (any(lessThan(uv,vec2(0.0))) || any(greaterThan(uv,vec2(1.0)))) return vec3(0.0);
                // Explicit LOD: a 3x2 viewport must not implicitly select a very
                // coarse AuraLight mip and blur the six physical colour regions.
                return pow(max(textureLod(uSource,uv,0.0).rgb,vec3(0.0)),vec3(2.2));
            }
            float adaptation(float target, float previous) {
                // Relative deadband prevents equal-brightness hue cuts choosing rates
                // based on tiny quantisation differences or individual RGB channels.
                float tolerance = max(0.00001,max(target,previous)*0.02);
                float attack = step(previous+tolerance,target);
                float release = step(target+tolerance,previous);
                return mix(mix(uBlendRates.z,uBlendRates.x,attack),uBlendRates.y,release);
            }
            void main() {
                vec2 zone = floor(gl_FragCoord.xy);
                vec3 total = vec3(0.0);
                // Nine evenly spaced samples per zone avoid reacting to a single pixel.
                for (int y=0; y<3; ++y) for (int x=0; x<3; ++x) {
                    vec2 uv = (zone + (vec2(float(x),float(y)) + 0.5) / 3.0) / vec2(3.0,2.0);
                    total += sampleLinear(uv);
                }
                // The whole screen's emitted energy limits the combined emitters.
                // A small bright logo must not behave like a full-screen floodlight.
                float energy = 0.0;
                for (int y=0; y<6; ++y) for (int x=0; x<8; ++x) {
                    vec2 uv = (vec2(float(x),float(y))+0.5)/vec2(8.0,6.0);
                    vec3 linear = sampleLinear(uv);
                    energy += dot(linear,vec3(0.2126,0.7152,0.0722));
                }
                vec4 encodedPrevious = texelFetch(uPrevious,ivec2(zone),0);
                vec4 previous = encodedPrevious*encodedPrevious;
                vec3 target = total/9.0;
                vec3 weights = vec3(0.2126,0.7152,0.0722);
                vec3 filtered = mix(previous.rgb,target,
                    adaptation(dot(target,weights),dot(previous.rgb,weights)));
                float targetEnergy = energy/48.0;
                float filteredEnergy = mix(previous.a,targetEnergy,adaptation(targetEnergy,previous.a));
                // Square-root storage works for both formats; fragment decoding is a
                // multiply, not six per-fragment gamma powers. Filtering is LINEAR.
                colour = sqrt(max(vec4(filtered,filteredEnergy),vec4(0.0)));
            }"""
        val vertexShader = compile(GLES30.GL_VERTEX_SHADER, vertex)
        val fragmentShader = compile(GLES30.GL_FRAGMENT_SHADER, fragment)
        program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vertexShader)
        GLES30.glAttachShader(program, fragmentShader)
        GLES30.glLinkProgram(program)
        val ok = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) {
            throw IllegalStateException(GLES30.glGetProgramInfoLog(program))
        }
        // The linked program keeps the shaders it needs, so the shader objects can be deleted now.
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)
        sourceUniform = GLES30.glGetUniformLocation(program, "uSource")
        previousUniform = GLES30.glGetUniformLocation(program, "uPrevious")
        blendUniform = GLES30.glGetUniformLocation(program,"uBlendRates")
        fitUniform = GLES30.glGetUniformLocation(program,"uFitScale")
        val v = IntArray(1)
        GLES30.glGenVertexArrays(1, v, 0)
        vao = v[0]
        GLES30.glGenTextures(2, textures, 0)
        GLES30.glGenFramebuffers(2, fbos, 0)
        for (i in textures.indices) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[i])
            // Prefer half-float; fall back to RGBA8 if it cannot be attached.
            var half = true
            // Both textures use LINEAR filtering and edge clamping. RGBA16F is tried first, and
            // incompleteness is judged only after attaching to the framebuffer.
            GLES30.glTexImage2D(
                GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, 3, 2,
                0, GLES30.GL_RGBA, GLES30.GL_HALF_FLOAT, null
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MIN_FILTER,
                GLES30.GL_LINEAR
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_MAG_FILTER,
                GLES30.GL_LINEAR
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_S,
                GLES30.GL_CLAMP_TO_EDGE
            )
            GLES30.glTexParameteri(
                GLES30.GL_TEXTURE_2D,
                GLES30.GL_TEXTURE_WRAP_T,
                GLES30.GL_CLAMP_TO_EDGE
            )
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbos[i])
            GLES30.glFramebufferTexture2D(
                GLES30.GL_FRAMEBUFFER,
                GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D,
                textures[i],
                0
            )
            if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) !=
                GLES30.GL_FRAMEBUFFER_COMPLETE
            ) {
                half = false
                // Re-specifying storage of the attached texture changes the framebuffer's format;
                // the following check throws IllegalStateException if even RGBA8 is incomplete.
                GLES30.glTexImage2D(
                    GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, 3, 2,
                    0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
                )
            }
            check(GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) ==
                GLES30.GL_FRAMEBUFFER_COMPLETE)
            Log.i(
                "ValsaTor",
                "Cinema screen light buffer $i: ${if (half) "RGBA16F" else "RGBA8 fallback"}"
            )
            // Zeroes each buffer so its first read is defined; the changed clear colour and
            // bindings are undone by SavedState when this runs inside update.
            GLES30.glClearColor(0f, 0f, 0f, 0f)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        }
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        Log.i("ValsaTor", "Cinema screen lighting: six GPU colour zones ready")
    }

    /**
     * Returns 0 rather than a stale buffer whenever a reset has cleared primed.
     */
    val texture: Int get() = if (primed) textures[front] else 0
}
