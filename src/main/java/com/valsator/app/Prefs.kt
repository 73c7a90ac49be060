/*
 * Holds the app's UI and licensing settings as process-wide fields in one singleton and mirrors
 * each change into a private SharedPreferences file. `attach` must run once with a Context to load
 * the stored values into the fields, clamped to their ranges. Each `applyXxx` method and custom
 * setter first updates its field, then writes the same value asynchronously with `apply()`. Until
 * `attach` runs, the preferences handle is null, so changes stay in memory only and are lost when
 * the process ends.
 */
package com.valsator.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Lokaler, einmalig geladener Preferences-Store für die UI-Einstellungen
 * (Helligkeit/Diffusion/Vignette/Atmosphäre + gewählter Raum-Effekt).
 *
 * `applyXxx()` aktualisiert den Cache-Wert und persistiert ihn per `apply()`.
 * Getter greifen nur auf diese Cache-Felder zu.
 */
object Prefs {
    /**
     * File name on the device; changing it makes every previously stored value unreachable.
     */
    private const val PREFS_NAME = "hdmixr_menu"

    /**
     * Set only by `attach`. Every write uses safe calls on it, so writes made before `attach` skip
     * persistence without throwing.
     */
    private var prefs: SharedPreferences? = null

    /**
     * These key strings are the stored identifiers; renaming one makes its saved value read as
     * missing and fall back to the default.
     */
    private const val KEY_LICENSED = "hdmi_licensed"  // gespeichert als Boolean
    private const val KEY_LICENSE_CODE = "hdmi_license_code"
    private const val KEY_TRIAL_CONSUMED = "hdmi_trial_consumed_ms"  // HDMI-Testzeit
    private const val KEY_COOL_MODE = "cool_mode"
    private const val KEY_HDMI_RES = "hdmi_resolution"
    private const val KEY_STEREO_DEPTH = "stereo_depth"
    private const val KEY_BRIGHTNESS = "brightness"
    private const val KEY_DIFFUSION = "diffusion"
    private const val KEY_SATURATION = "saturation"  // Sättigung/Farbintensität
    private const val KEY_SCREEN_LIGHTING = "screen_lighting"  // Umgebungsbeleuchtung
    private const val KEY_WHATSNEW = "whatsNewSeenCode"
    private const val KEY_MENU_OPENS = "menuOpenCount"
    private const val KEY_VIGNETTE = "vignette"
    private const val KEY_ATMOSPHERIC = "atmospheric_enabled"
    private const val KEY_EFFECT = "selected_effect"
    private const val KEY_FURNITURE_LIGHTING = "furniture_lighting"  // Möbel-Beleuchtung
    private const val KEY_CURVED_SCREEN = "curved_screen"  // Gebogene Leinwand (Screen-Settings)
    private const val KEY_SPATIAL_AUDIO = "spatial_audio"   // Raumklang
    private const val KEY_SUBTITLE_SIZE = "subtitle_size_percent"  // UI-Prozent-Präferenz

    /**
     * These fields are public and mutable. Assigning one directly, except the three with custom
     * setters, changes memory only and skips both clamping and storage.
     */
    @Volatile var whatsNewSeenCode = 0
    @Volatile var menuOpenCount = 0
    @Volatile var licensed = false
    /** Aktivierungscode fürs HDMI-Menü (gespeichert). */
    @Volatile var licenseCode = ""
    /** Bereits auf HDMI-Testzeit verbrauchte Millisekunden. */
    @Volatile var trialConsumedMs = 0L
    @Volatile var furnitureLighting = true
    /**
     * The custom setter persists on every assignment, including the one `attach` makes while
     * loading.
     */
    @Volatile var spatialAudio = true
        set(value) {
            field = value
            prefs?.edit()?.putBoolean(KEY_SPATIAL_AUDIO, value)?.apply()
        }
    @Volatile var coolMode = false
    /**
     * The range is enforced only by `applyHdmiResolution` and `attach`, not by direct assignment.
     */
    @Volatile var hdmiResolution = 0   // 0..3
    @Volatile var stereoDepth = 0.5f

    // Bild-Regler.
    @Volatile var brightness = 1.0f    // 0.2 – 2.5
    @Volatile var diffusion = 0.7f     // 0.0 – 2.0
    @Volatile var saturation = 1.2f    // 0.0 – 2.5
    @Volatile var screenLighting = 0.5f // 0.0 – 1.0
    @Volatile var vignette = 0.35f     // 0.0 – 1.0
    @Volatile var atmosphericEnabled = true
    @Volatile var curvedScreen = false
        set(value) {
            field = value
            prefs?.edit()?.putBoolean(KEY_CURVED_SCREEN, value)?.apply()
        }
    /** Index der gewählten Raum-Animation (≥0). */
    @Volatile var selectedEffect = 0

    /** Untertitel-Größe in % (50–125). */
    @Volatile var subtitleSizePercent = 100
        set(value) {
            // Clamps first and stores the clamped value, so 140 is kept and saved as 125, and 30
            // as 50.
            field = value.coerceIn(50, 125)
            prefs?.edit()?.putInt(KEY_SUBTITLE_SIZE, field)?.apply()
        }

    /** Lizenz aktivieren und Code speichern. */
    fun applyLicense(code: String) {
        // The license flag and code go into one editor and one `apply()`, so both keys are written
        // together.
        licensed = true
        licenseCode = code
        prefs?.edit()?.putBoolean(KEY_LICENSED, true)?.putString(KEY_LICENSE_CODE, code)?.apply()
    }

    fun applyTrialConsumed(ms: Long) {
        // Negative input is stored as 0; for example, -200 becomes 0.
        trialConsumedMs = ms.coerceAtLeast(0)
        prefs?.edit()?.putLong(KEY_TRIAL_CONSUMED, trialConsumedMs)?.apply()
    }

    fun applyFurnitureLighting(enabled: Boolean) {
        furnitureLighting = enabled
        prefs?.edit()?.putBoolean(KEY_FURNITURE_LIGHTING, enabled)?.apply()
    }

    fun applyHdmiResolution(index: Int) {
        // Out-of-range indices are pinned to the ends: 5 becomes 3, and -1 becomes 0.
        hdmiResolution = index.coerceIn(0, 3)
        prefs?.edit()?.putInt(KEY_HDMI_RES, hdmiResolution)?.apply()
    }

    fun applyCoolMode(enabled: Boolean) {
        coolMode = enabled
        prefs?.edit()?.putBoolean(KEY_COOL_MODE, enabled)?.apply()
    }

    fun applyStereoDepth(value: Float) {
        stereoDepth = value.coerceIn(0f, 1f)
        prefs?.edit()?.putFloat(KEY_STEREO_DEPTH, stereoDepth)?.apply()
    }

    /**
     * Uses the application context, so the handle does not keep an Activity alive. Calling it
     * again reloads every field from storage.
     */
    fun attach(context: Context) {
        val sharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Assigned before loading, so the custom setters used further down immediately write the
        // loaded values back to storage.
        prefs = sharedPreferences
        // Gespeicherte Werte laden und auf gültige Bereiche begrenzen.
        brightness = sharedPreferences.getFloat(KEY_BRIGHTNESS, brightness).coerceIn(0.2f, 2.5f)
        diffusion = sharedPreferences.getFloat(KEY_DIFFUSION, diffusion).coerceIn(0f, 2f)
        saturation = sharedPreferences.getFloat(KEY_SATURATION, saturation).coerceIn(0f, 2.5f)
        screenLighting = sharedPreferences.getFloat(KEY_SCREEN_LIGHTING, screenLighting).coerceIn(0f, 1f)
        // Unlike most keys, these two default to a fixed 0 rather than the field. A count bumped
        // before `attach` is therefore replaced by the stored value, or by 0.
        whatsNewSeenCode = sharedPreferences.getInt(KEY_WHATSNEW, 0)
        menuOpenCount = sharedPreferences.getInt(KEY_MENU_OPENS, 0)
        vignette = sharedPreferences.getFloat(KEY_VIGNETTE, vignette).coerceIn(0f, 1f)
        atmosphericEnabled = sharedPreferences.getBoolean(KEY_ATMOSPHERIC, atmosphericEnabled)
        selectedEffect = sharedPreferences.getInt(KEY_EFFECT, selectedEffect).coerceAtLeast(0)
        hdmiResolution = sharedPreferences.getInt(KEY_HDMI_RES, hdmiResolution).coerceIn(0, 3)
        stereoDepth = sharedPreferences.getFloat(KEY_STEREO_DEPTH, stereoDepth).coerceIn(0f, 1f)
        coolMode = sharedPreferences.getBoolean(KEY_COOL_MODE, coolMode)
        licensed = sharedPreferences.getBoolean(KEY_LICENSED, licensed)
        licenseCode = sharedPreferences.getString(KEY_LICENSE_CODE, licenseCode) ?: ""
        trialConsumedMs = sharedPreferences.getLong(KEY_TRIAL_CONSUMED, trialConsumedMs).coerceAtLeast(0)
        furnitureLighting = sharedPreferences.getBoolean(KEY_FURNITURE_LIGHTING, furnitureLighting)
        curvedScreen = sharedPreferences.getBoolean(KEY_CURVED_SCREEN, curvedScreen)
        spatialAudio = sharedPreferences.getBoolean(KEY_SPATIAL_AUDIO, spatialAudio)
        // The default is a fixed 100. The setter then clamps whatever was stored into 50–125 and
        // saves it again.
        subtitleSizePercent = sharedPreferences.getInt(KEY_SUBTITLE_SIZE, 100)
    }

    fun applyBrightness(value: Float) {
        brightness = value.coerceIn(0.2f, 2.5f)
        prefs?.edit()?.putFloat(KEY_BRIGHTNESS, brightness)?.apply()
    }

    fun applyDiffusion(value: Float) {
        diffusion = value.coerceIn(0f, 2f)
        prefs?.edit()?.putFloat(KEY_DIFFUSION, diffusion)?.apply()
    }

    fun applySaturation(value: Float) {
        saturation = value.coerceIn(0f, 2.5f)
        prefs?.edit()?.putFloat(KEY_SATURATION, saturation)?.apply()
    }

    fun applyScreenLighting(value: Float) {
        screenLighting = value.coerceIn(0f, 1f)
        prefs?.edit()?.putFloat(KEY_SCREEN_LIGHTING, screenLighting)?.apply()
    }

    fun markWhatsNewSeen(code: Int) {
        whatsNewSeenCode = code
        prefs?.edit()?.putInt(KEY_WHATSNEW, code)?.apply()
    }

    fun bumpMenuOpenCount() {
        // Increments in memory first and then stores the new total. Before `attach`, increments
        // only affect memory.
        menuOpenCount += 1
        prefs?.edit()?.putInt(KEY_MENU_OPENS, menuOpenCount)?.apply()
    }

    fun applyVignette(value: Float) {
        vignette = value.coerceIn(0f, 1f)
        prefs?.edit()?.putFloat(KEY_VIGNETTE, vignette)?.apply()
    }

    fun applyAtmosphericEnabled(enabled: Boolean) {
        atmosphericEnabled = enabled
        prefs?.edit()?.putBoolean(KEY_ATMOSPHERIC, enabled)?.apply()
    }

    fun applySelectedEffect(index: Int) {
        // Only the lower bound is enforced: -2 becomes 0, and large indices pass through
        // unchanged.
        selectedEffect = index.coerceAtLeast(0)
        prefs?.edit()?.putInt(KEY_EFFECT, selectedEffect)?.apply()
    }
}
