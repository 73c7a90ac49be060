package com.valsator.app

/**
 * NAV_ROW_STP (66) is 14 more than NAV_ROW_H (52).
 */
private const val NAV_ROW_STP = 66f

// Lighting panel widget hit-rects
private const val LIT_TOG_FX = 0.9251302f; private const val LIT_TOG_HWF  = 0.017578125f; private const val LIT_TOG_HHF  = 0.015046297f
private const val LIT_TOG1_FY= 0.2025463f; private const val LIT_TOG2_FY = 0.4224537f
private const val LIT_SLD_FL = 0.4361979f; private const val LIT_SLD_FR = 0.8854167f
private const val LIT_SAT_SLD_FY = 0.9027778f
private const val LIT_SLD1_FY = 0.30092594f
private const val LIT_SLD2_FY = 0.5208333f
private const val LIT_STYLE_FY= 0.3576389f
private const val LIT_STYLE_HH= 0.016203703f
private const val SAT_SLIDER_MAX = 2.0f
private const val TB_LABEL_W = 1024; private const val TB_LABEL_H = 52
private const val TB_TIME_W  = 280;  private const val TB_TIME_H  = 60

private const val CIRCLE_SEG = 32

// HDMI-panel widget hit-rects
private const val HDMI_EDGE_FY  = 0.6840278f
private const val HDMI_SLD_FL   = 0.44921875f
private const val HDMI_SLD_TRACK = 0.44921875f
private const val HDMI_SLD_FR   = 0.8854167f
private const val HDMI_PERF_FY  = 0.41087964f
private const val HDMI_VAL_X    = 1370f
private const val HDMI_RES_FY   = 0.32291666f
private const val HDMI_RES_L_FX = 0.3580729f
private const val HDMI_RES_R_FX = 0.9427083f
private const val HDMI_RES_HH   = 0.025462963f
private const val HDMI_ASP_FY   = 0.6168981f
private const val HDMI_ASP_L_FX = 0.3580729f
private const val HDMI_ASP_R_FX = 0.9427083f
private const val HDMI_ASP_HH   = 0.025462963f
private const val HDMI_AUDIO_FY = 0.875f

// Panel geometry: half sizes, padding, corner radius and nav column layout.
private const val PANEL_FILL = 0.85f
/**
 * The half sizes give 1.25 / 0.703 ≈ 1.778, about a 16:9 aspect.
 */
private const val QHALFW = 1.25f
private const val QHALFH = 0.703f
private const val F_PAD_X = 0.018f
private const val F_PANEL_R = 0.013f
private const val F_NAV_W = 0.2995f
private const val NAV_ROW_T0 = 132f
private const val NAV_ROW_H = 52f
private const val NAV_ROW_L = 24f
private const val NAV_ROW_R = 436f
private const val TBF_SEEKL = 0.460f
private const val TBF_SKIPB = 0.18f
private const val TBF_SRC = 0.028f
private const val TBF_REPEAT = 0.072f
private const val TBF_SKIPF = 0.28f
private const val TBF_PREVF = 0.13f
private const val TBF_NEXTF = 0.33f
private const val TBF_TOGGLE= 0.23f
private const val TBF_SEEKR = 0.720f
private const val TBF_TIME_TOTAL = 0.76f
private const val TBF_TIME_ELAPSED = 0.39f
private const val TBF_VOL_ICON  = 0.82f
private const val TBF_VOL_START = 0.85f
private const val TBF_VOL_END   = 0.96f

private const val LOG_TAG = "ValsaTor"

/**
 * The version directive must stay the very first line, so the text begins right after the opening
 * quotes. trimIndent only strips the shared leading indent.
 */
private val FLAT_VS = """#version 300 es
in vec3 aPos; uniform mat4 uMVP;
void main(){ gl_Position = uMVP * vec4(aPos,1.0); }""".trimIndent()

private val FLAT_FS = """#version 300 es
precision mediump float;
uniform vec4 uColor; out vec4 o;
void main(){ o = uColor; }""".trimIndent()

private val TEX_VS = """#version 300 es
in vec3 aPos; in vec2 aUV; uniform mat4 uMVP; out vec2 vUV;
void main(){ vUV = aUV; gl_Position = uMVP * vec4(aPos,1.0); }""".trimIndent()

/**
 * Only alpha is scaled by uAlpha and rgb passes through, so a fade shows only while alpha blending
 * is enabled.
 */
private val TEX_FS = """#version 300 es
precision mediump float;
in vec2 vUV; uniform sampler2D uTex; uniform float uAlpha; out vec4 o;
void main(){ vec4 c = texture(uTex,vUV); o = vec4(c.rgb, c.a*uAlpha); }""".trimIndent()
