package com.valsator.app

import android.content.Context
import android.content.SharedPreferences
import android.opengl.Matrix
import android.util.Log
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Controls the virtual screen surface placement and interaction in VR space.
 *
 * Manages: position offset, uniform scale, distance, position lock, and a
 * "reposition mode" toggled while both triggers are held.
 */
class ScreenController {

    // ── Public state ──────────────────────────────────────────────────────────

    var currentScale: Float = SCREEN_DEFAULT_SCALE
        private set

    var currentDistance: Float = SCREEN_DEFAULT_DISTANCE
        private set

    // While orbitActive, the screen sits at (currentPositionOffsetX/Y/Z) with a
    // baked rotation. Otherwise the screen is at (x, y, -currentDistance).
    var currentPositionOffsetX: Float = 0f
        private set
    var currentPositionOffsetY: Float = 0f
        private set
    var currentPositionOffsetZ: Float = 0f
        private set

    @Volatile
    var isUserInteracting: Boolean = false
        private set

    /**
     * Reused by every orbit placement; getOrbitRotation hands out a clone so callers cannot alter
     * it.
     */
    private val orbitRotation = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private var orbitActive = false

    @Volatile
    var ambilightEnabled: Boolean = true
        private set

    @Volatile
    var positionLocked: Boolean = false
        private set

    /**
     * Only stores and persists the flag; no setter in this class checks it, so callers must honour
     * the lock themselves.
     */
    fun setPositionLocked(locked: Boolean) {
        positionLocked = locked
        prefs?.edit()?.putBoolean(PREFS_KEY_POSITION_LOCKED, locked)?.apply()
    }

    /**
     * Null until attachContext runs; until then every prefs?.edit() chain is skipped and changes
     * stay in memory only.
     */
    private var prefs: SharedPreferences? = null

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /**
     * Must be called once before any setter is used. Resets scale/distance/offset
     * to defaults and reads the persisted ambilight and position-lock flags.
     */
    fun attachContext(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadPersistedState()
        Log.d(LOG_TAG, "ScreenController: context attached — persisted state loaded")
    }

    // ── Position / scale control ─────────────────────────────────────────────

    fun setScale(value: Float) {
        currentScale = value.coerceIn(SCREEN_MIN_SCALE, SCREEN_MAX_SCALE)
        prefs?.edit()?.putFloat(PREFS_KEY_SCALE, currentScale)?.apply()
        updateScreenTransform()
    }

    fun setDistance(value: Float) {
        currentDistance = value.coerceIn(SCREEN_MIN_DISTANCE_M, SCREEN_MAX_DISTANCE_M)
        prefs?.edit()?.putFloat(PREFS_KEY_DISTANCE, currentDistance)?.apply()
        updateScreenTransform()
    }

    /**
     * Depth nudge. In orbit mode the screen moves along its current line of sight,
     * with the new distance clamped to [SCREEN_MIN_DISTANCE_M]..[SCREEN_MAX_DISTANCE_M];
     * otherwise (or at the origin) the head-locked distance is adjusted.
     */
    fun nudgeDistance(delta: Float) {
        if (!orbitActive) {
            setDistance(currentDistance + delta)
            return
        }
        val x = currentPositionOffsetX; val y = currentPositionOffsetY; val z = currentPositionOffsetZ
        val currentDist = sqrt(x * x + y * y + z * z)
        // Within 1 mm of the origin there is no direction to scale along, so only the head-locked
        // distance changes.
        if (currentDist < 0.001f) {
            setDistance(currentDistance + delta)
            return
        }
        // Example: at (0, 0, -2) with delta 0.5, newDist is 2.5 and scale 1.25, giving (0, 0,
        // -2.5).
        val newDist = (currentDist + delta).coerceIn(SCREEN_MIN_DISTANCE_M, SCREEN_MAX_DISTANCE_M)
        val scale = newDist / currentDist
        setOrbitPose(x * scale, y * scale, z * scale)
    }

    /**
     * Set screen depth, keeping the screen on its current line of sight when an
     * orbit pose exists. The distance is persisted afterwards.
     */
    fun setDepth(z: Float) {
        val clampedDistance = z.coerceIn(SCREEN_MIN_DISTANCE_M, SCREEN_MAX_DISTANCE_M)
        if (orbitActive) {
            val x = currentPositionOffsetX
            val y = currentPositionOffsetY
            val zz = currentPositionOffsetZ
            val currentDist = sqrt(x * x + y * y + zz * zz)
            // Rescaling the offset keeps its direction; e.g. (3, 0, -4) at distance 5 with a
            // target of 2.5 becomes (1.5, 0, -2).
            if (currentDist > 0.001f) {
                val scale = clampedDistance / currentDist
                setOrbitPose(x * scale, y * scale, zz * scale)
            } else {
                currentDistance = clampedDistance
            }
        } else {
            currentDistance = clampedDistance
        }
        // In the orbit branch currentDistance was already set by setOrbitPose, so the stored value
        // is the clamped line-of-sight distance.
        prefs?.edit()?.putFloat(PREFS_KEY_DISTANCE, currentDistance)?.apply()
        updateScreenTransform()
    }

    fun setPositionOffset(x: Float, y: Float, z: Float = 0f) {
        currentPositionOffsetX = x
        currentPositionOffsetY = y
        // The offset path leaves orbit mode, so any orbit Z is discarded.
        currentPositionOffsetZ = 0f
        orbitActive = false
        // Only X and Y are persisted; Z and orbit mode are never written to prefs.
        prefs?.edit()?.putFloat(PREFS_KEY_OFFSET_X, currentPositionOffsetX)
            ?.putFloat(PREFS_KEY_OFFSET_Y, currentPositionOffsetY)
            ?.apply()
        updateScreenTransform()
    }

    /**
     * Enter orbit mode: screen placed at (x, y, z), rotated to face the origin.
     */
    fun setOrbitPose(x: Float, y: Float, z: Float) {
        currentPositionOffsetX = x
        currentPositionOffsetY = y
        currentPositionOffsetZ = z
        // Only the stored distance is clamped, not the position: (0, 0, -10) keeps that position
        // but records a distance of 6.
        currentDistance = sqrt(x * x + y * y + z * z).coerceIn(SCREEN_MIN_DISTANCE_M, SCREEN_MAX_DISTANCE_M)

        // Forward: from screen toward the origin.
        val fx = -x
        val fy = -y
        val fz = -z
        val fLen = sqrt(fx * fx + fy * fy + fz * fz)
        // At the origin this returns with the new offsets and distance already stored, while
        // orbitRotation and orbitActive keep their previous values.
        if (fLen < 0.0001f) return
        val fwdX = fx / fLen
        val fwdY = fy / fLen
        val fwdZ = fz / fLen

        // Right = cross(WORLD_UP, forward), normalized.
        var rx = fwdZ
        val ry = 0f
        var rz = -fwdX
        val rLen = sqrt(rx * rx + rz * rz)
        if (rLen > 0.0001f) { rx /= rLen; rz /= rLen }

        // Up = cross(forward, right).
        val ux = fwdY * rz - fwdZ * ry
        val uy = fwdZ * rx - fwdX * rz
        val uz = fwdX * ry - fwdY * rx

        // Column-major rotation; local +Z maps to forward so the quad faces the origin.
        orbitRotation[0] = rx;  orbitRotation[1] = ry;  orbitRotation[2] = rz;  orbitRotation[3] = 0f
        orbitRotation[4] = ux;  orbitRotation[5] = uy;  orbitRotation[6] = uz;  orbitRotation[7] = 0f
        orbitRotation[8] = fwdX; orbitRotation[9] = fwdY; orbitRotation[10] = fwdZ; orbitRotation[11] = 0f
        orbitRotation[12] = 0f; orbitRotation[13] = 0f; orbitRotation[14] = 0f; orbitRotation[15] = 1f

        orbitActive = true
        updateScreenTransform()
    }

    /** The baked orbit rotation, or null when not in orbit mode. */
    fun getOrbitRotation(): FloatArray? = if (orbitActive) orbitRotation.clone() else null

    /**
     * Re-anchors the screen 2.5 m ahead of the user's current gaze, rotated to
     * face the head. [head] is the head position and [quat] the head orientation
     * (x, y, z, w). No-ops on malformed input.
     */
    fun recenterAhead(head: FloatArray, quat: FloatArray) {
        // Needs at least x, y, z and x, y, z, w; longer arrays are accepted and the extra entries
        // are ignored.
        if (head.size < 3 || quat.size < 4) return

        // Forward vector (negated local +Z) rotated by the head quaternion.
        val qx = quat[0]; val qy = quat[1]; val qz = quat[2]; val qw = quat[3]
        // Third column of the quaternion's rotation matrix, negated. The identity quaternion (0,
        // 0, 0, 1) gives (0, 0, -1).
        val fx = -(2f * (qx * qz + qw * qy))
        val fy = -(2f * (qy * qz - qw * qx))
        val fz = -(1f - 2f * (qx * qx + qy * qy))
        val fLen = sqrt(fx * fx + fy * fy + fz * fz)
        if (fLen < 0.0001f) return

        val nx = fx / fLen   // unit forward (where head points)
        val ny = fy / fLen
        val nz = fz / fLen

        val ahead = SCREEN_DEFAULT_DISTANCE
        val headX = head[0]
        val headY = head[1]
        val headZ = head[2]
        // Example: head at (0, 1.6, 0) with the identity orientation places the screen at (0, 1.6,
        // -2.5).
        val newX = headX + nx * ahead
        val newY = headY + ny * ahead
        val newZ = headZ + nz * ahead
        currentPositionOffsetX = newX
        currentPositionOffsetY = newY
        currentPositionOffsetZ = newZ
        // This is a fixed value, not the screen's distance from the origin, which depends on where
        // the head is.
        currentDistance = SCREEN_DEFAULT_DISTANCE

        // Forward: from the new screen position back toward the head.
        val dx = headX - newX
        val dy = headY - newY
        val dz = headZ - newZ
        val dLen = sqrt(dx * dx + dy * dy + dz * dz)
        if (dLen < 0.0001f) return
        val fwdX = dx / dLen
        val fwdY = dy / dLen
        val fwdZ = dz / dLen

        // Right = cross(WORLD_UP, forward), normalized.
        var rx = fwdZ
        val ry = 0f
        var rz = -fwdX
        val rLen = sqrt(rx * rx + rz * rz)
        if (rLen > 0.0001f) { rx /= rLen; rz /= rLen }

        // Up = cross(forward, right).
        val ux = fwdY * rz - fwdZ * ry
        val uy = fwdZ * rx - fwdX * rz
        val uz = fwdX * ry - fwdY * rx

        orbitRotation[0] = rx;  orbitRotation[1] = ry;  orbitRotation[2] = rz;  orbitRotation[3] = 0f
        orbitRotation[4] = ux;  orbitRotation[5] = uy;  orbitRotation[6] = uz;  orbitRotation[7] = 0f
        orbitRotation[8] = fwdX; orbitRotation[9] = fwdY; orbitRotation[10] = fwdZ; orbitRotation[11] = 0f
        orbitRotation[12] = 0f; orbitRotation[13] = 0f; orbitRotation[14] = 0f; orbitRotation[15] = 1f

        // Nothing here is persisted; the re-anchored pose is held in memory only.
        orbitActive = true
        updateScreenTransform()
    }

    /**
     * Restore scale/distance/offset to their defaults, leave orbit mode and write
     * them back to SharedPreferences in a single edit.
     */
    fun resetToDefaults() {
        currentScale = SCREEN_DEFAULT_SCALE
        currentDistance = SCREEN_DEFAULT_DISTANCE
        currentPositionOffsetX = 0f
        currentPositionOffsetY = 0f
        currentPositionOffsetZ = 0f
        orbitActive = false
        // Ambilight and position-lock flags are left as they are.
        prefs?.edit()
            ?.putFloat(PREFS_KEY_SCALE, currentScale)
            ?.putFloat(PREFS_KEY_DISTANCE, currentDistance)
            ?.putFloat(PREFS_KEY_OFFSET_X, 0f)
            ?.putFloat(PREFS_KEY_OFFSET_Y, 0f)
            ?.apply()
        Log.d(LOG_TAG, "ScreenController: reset to defaults")
        updateScreenTransform()
    }

    // ── Model Matrix ──────────────────────────────────────────────────────────

    /**
     * Returns the model matrix to apply to the virtual screen quad.
     * Head-locked mode translates by (x, y, -distance); orbit mode translates to (x, y, z)
     * and applies the baked orbit rotation.
     */
    fun getScreenMatrix(): FloatArray {
        val modelMatrix = FloatArray(16)
        Matrix.setIdentityM(modelMatrix, 0)
        // translateM and scaleM post-multiply, so each vertex is scaled first, then rotated, then
        // translated.
        if (orbitActive) {
            Matrix.translateM(modelMatrix, 0, currentPositionOffsetX, currentPositionOffsetY, currentPositionOffsetZ)
            // A separate result buffer is used because Matrix.multiplyMM gives undefined results
            // when the output overlaps an input.
            val tmp = FloatArray(16)
            Matrix.multiplyMM(tmp, 0, modelMatrix, 0, orbitRotation, 0)
            System.arraycopy(tmp, 0, modelMatrix, 0, 16)
        } else {
            Matrix.translateM(modelMatrix, 0, currentPositionOffsetX, currentPositionOffsetY, -currentDistance)
        }
        // Z scale stays 1 so the flat quad is only resized in width and height.
        Matrix.scaleM(modelMatrix, 0, currentScale, currentScale, 1.0f)
        return modelMatrix
    }

    // ── Input handling ────────────────────────────────────────────────────────

    /**
     * Called when the user pushes the thumbstick during reposition mode.
     * y → scale, x → horizontal offset.
     */
    fun onInputVector(x: Float, y: Float) {
        // Stick input is ignored unless both triggers are holding reposition mode.
        if (!isUserInteracting) return
        // Strict comparison, so a deflection of exactly 0.15 counts as zero.
        val dx = if (abs(x) > INPUT_DEADZONE) x else 0f
        val dy = if (abs(y) > INPUT_DEADZONE) y else 0f
        // At full deflection each call changes scale by 0.02; going from 1.0 to 5.0 takes 200
        // calls.
        if (dy != 0f) setScale(currentScale + dy * INPUT_SCALE_SENSITIVITY)
        // Goes through setPositionOffset, which discards Z and leaves orbit mode, so a horizontal
        // nudge returns an orbited screen to head-locked placement.
        if (dx != 0f) setPositionOffset(currentPositionOffsetX + dx * INPUT_POSITION_SENSITIVITY, currentPositionOffsetY, currentPositionOffsetZ)
    }

    /**
     * Both triggers beyond the threshold enable reposition mode; release disables it.
     */
    fun onTriggerInput(left: Float, right: Float) {
        // Strict thresholds; the mode changes only on transitions, so a held or released state
        // does not log again each call.
        val bothHeld = left > TRIGGER_THRESHOLD && right > TRIGGER_THRESHOLD
        if (bothHeld && !isUserInteracting) {
            setInteractionMode(true)
            Log.d(LOG_TAG, "ScreenController: reposition mode enabled")
        } else if (!bothHeld && isUserInteracting) {
            setInteractionMode(false)
            Log.d(LOG_TAG, "ScreenController: reposition mode released")
        }
    }

    /**
     * Handles an action-button press by resetting the screen to defaults.
     */
    fun onActionButtonPressed() {
        resetToDefaults()
        Log.d(LOG_TAG, "ScreenController: action button → reset to defaults")
    }

    fun setInteractionMode(active: Boolean) {
        isUserInteracting = active
        Log.d(LOG_TAG, "ScreenController: interaction mode → $active")
    }

    fun setAmbilightEnabled(enabled: Boolean) {
        ambilightEnabled = enabled
        prefs?.edit()?.putBoolean(PREFS_KEY_AMBILIGHT_ENABLED, enabled)?.apply()
        Log.d(LOG_TAG, "ScreenController: ambilight → $enabled")
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private fun updateScreenTransform() {
        Log.d(LOG_TAG, "ScreenController: transform — scale=$currentScale dist=$currentDistance offset=($currentPositionOffsetX, $currentPositionOffsetY)")
    }

    /**
     * Returns the current [x, y, z] position of the screen quad.
     * In orbit mode this is the orbit translation; in head-locked mode it is
     * (offsetX, offsetY, -currentDistance).
     */
    fun getScreenPosition(): FloatArray =
        if (orbitActive) floatArrayOf(currentPositionOffsetX, currentPositionOffsetY, currentPositionOffsetZ)
        else floatArrayOf(currentPositionOffsetX, currentPositionOffsetY, -currentDistance)

    /**
     * Restore the persisted ambilight and position-lock preferences.
     *
     * Must be called from [attachContext] before any render frame is produced.
     */
    private fun loadPersistedState() {
        // orbitActive and the Z offset are not touched here.
        val p = prefs ?: return
        // Scale/distance/offset always start at the defaults rather than being read from prefs.
        currentScale = SCREEN_DEFAULT_SCALE
        currentDistance = SCREEN_DEFAULT_DISTANCE
        currentPositionOffsetX = 0f
        currentPositionOffsetY = 0f
        // Falls back to ambilight on and position unlocked when nothing has been stored.
        ambilightEnabled = p.getBoolean(PREFS_KEY_AMBILIGHT_ENABLED, true)
        positionLocked = p.getBoolean(PREFS_KEY_POSITION_LOCKED, false)
    }
}

const val SCREEN_DEFAULT_SCALE = 1.0f
const val SCREEN_DEFAULT_DISTANCE = 2.5f
const val SCREEN_MIN_SCALE = 0.3f
const val SCREEN_MAX_SCALE = 5.0f
const val SCREEN_MIN_DISTANCE_M = 1.5f
const val SCREEN_MAX_DISTANCE_M = 6.0f

/** SharedPreferences name and keys. */
private const val PREFS_NAME = "hdmixr_screen"
private const val PREFS_KEY_SCALE = "scale"
private const val PREFS_KEY_DISTANCE = "distance"
private const val PREFS_KEY_OFFSET_X = "offset_x"
private const val PREFS_KEY_OFFSET_Y = "offset_y"
private const val PREFS_KEY_AMBILIGHT_ENABLED = "ambilight_enabled"
private const val PREFS_KEY_POSITION_LOCKED = "position_locked"

/** Joystick deadzone — values at or below this are ignored (prevents drift). */
private const val INPUT_DEADZONE = 0.15f

/** Scale and position change per input call at full stick deflection. */
private const val INPUT_SCALE_SENSITIVITY = 0.02f
private const val INPUT_POSITION_SENSITIVITY = 0.02f

/**
 * Trigger axis threshold — both LT and RT must exceed this to enable reposition mode.
 * Android maps triggers as 0.0 → released, 1.0 → fully pressed.
 */
private const val TRIGGER_THRESHOLD = 0.5f

/** Single log tag for this subsystem. */
private const val LOG_TAG = "ValsaTor"
