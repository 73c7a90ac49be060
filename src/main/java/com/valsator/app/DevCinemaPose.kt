/*
 * Builds a cinema room description for the Steam Audio engine from the screen's placement and the
 * camera view. roomBounds stores room extents, and update derives the listener position, the
 * screen axes in view space, seven speaker anchors and a size-based reverb profile. geometry holds
 * extents in 0–5, the listener in 6–8, axes in 9–17 and anchor offsets in 18–38, and directions
 * holds three view-space floats per anchor. copyTo writes these into the engine only while the
 * last update is under half a second old. Every method is synchronized, so readers see whole
 * updates.
 */
package com.valsator.app

import kotlin.math.sqrt

/** Dev-only pose listener: keeps the latest cinema speaker directions and room geometry and
 *  copies them into the Steam Audio engine while they are fresh. */
object DevCinemaPose : CinemaAudioPoseListener {
    private val directions = FloatArray(21)
    private val geometry = FloatArray(39)
    private var roomProfile = 1
    private var updatedAt = 0L
    private var ready = false

    /** Stores the room extents relative to the given centre. */
    @Synchronized
    override fun roomBounds(bounds: FloatArray?, centre: FloatArray?) {
        // All 39 entries are cleared, including the listener, axes and anchors written by update,
        // so update must run again after new bounds.
        geometry.fill(0f)
        if (bounds == null || centre == null) return
        // X and Z are centre minus bound, so the larger bound gives the lower extent: bounds 0 and
        // 10 with centre 4 give -6 and 4. Y is bound minus centre.
        geometry[0] = centre[0] - bounds[3]; geometry[3] = centre[0] - bounds[0]
        geometry[1] = bounds[1] - centre[1]; geometry[4] = bounds[4] - centre[1]
        // The depth extents are pulled in by a fixed 0.012 offset.
        geometry[2] = centre[2] - bounds[5] - 0.012f
        geometry[5] = centre[2] - bounds[2] - 0.012f
    }

    /** Places seven speaker anchors (front left/right, centre, side left/right, rear left/right)
     *  relative to the screen and transforms them into view space. */
    @Synchronized
    override fun update(
        view: FloatArray?,
        screen: FloatArray?,
        width: Float,
        height: Float,
        sideDepth: Float,
        rearDepth: Float,
        surroundHalfWidth: Float,
        sideHeight: Float,
        rearHeight: Float,
    ) {
        // Cleared first so that any early return leaves copyTo refusing stale or half-written
        // data.
        ready = false
        if (view == null || screen == null || width <= 0f || height <= 0f) return
        // Example: width 4 and rear depth 10 give max(4, 7) = 7, which is profile 2.
        val roomWidth = maxOf(width, rearDepth * 0.7f)
        // Classify the room into one of four reverb profiles by its size.
        roomProfile = when {
            roomWidth < 6f -> 1
            roomWidth < 12f -> 2
            roomWidth < 22f -> 3
            else -> 4
        }
        val ux = screen[0]; val uy = screen[1]; val uz = screen[2]
        val vx = screen[4]; val vy = screen[5]; val vz = screen[6]
        val nx = screen[8]; val ny = screen[9]; val nz = screen[10]
        val ul = sqrt(ux * ux + uy * uy + uz * uz)
        val vl = sqrt(vx * vx + vy * vy + vz * vz)
        val nl = sqrt(nx * nx + ny * ny + nz * nz)
        // A near-zero axis would blow up the divisions below, so the update stops with ready still
        // false.
        if (ul < 1.0e-5f || vl < 1.0e-5f || nl < 1.0e-5f) return

        // For a rigid column-major view matrix, this is the camera's world position, measured
        // relative to the screen origin.
        val listenerX = -(view[0] * view[12] + view[1] * view[13] + view[2] * view[14]) - screen[12]
        val listenerY = -(view[4] * view[12] + view[5] * view[13] + view[6] * view[14]) - screen[13]
        val listenerZ = -(view[8] * view[12] + view[9] * view[13] + view[10] * view[14]) - screen[14]
        geometry[6] = (listenerX * ux + listenerY * uy + listenerZ * uz) / ul
        geometry[7] = (listenerX * vx + listenerY * vy + listenerZ * vz) / vl
        geometry[8] = (listenerX * nx + listenerY * ny + listenerZ * nz) / nl
        for (axis in 0..2) {
            val ax = if (axis == 0) ux / ul else if (axis == 1) vx / vl else nx / nl
            val ay = if (axis == 0) uy / ul else if (axis == 1) vy / vl else ny / nl
            val az = if (axis == 0) uz / ul else if (axis == 1) vz / vl else nz / nl
            // Indices 9–11 take the view-space x components of the three axes, 12–14 the y
            // components and 15–17 the z components.
            geometry[9 + axis] = view[0] * ax + view[4] * ay + view[8] * az
            geometry[12 + axis] = view[1] * ax + view[5] * ay + view[9] * az
            // The Z axis is negated for the engine's convention.
            geometry[15 + axis] = -(view[2] * ax + view[6] * ay + view[10] * az)
        }

        // Example: a 4 by 2 screen puts the front anchors at x ±2.3 and y -0.2, which is 0.3 past
        // the edges and 0.8 above the bottom.
        val localHalfX = width / 2f + 0.3f
        val localHalfY = -height / 2f + 0.8f
        for (slot in 0..6) {
            val side = slot >= 3
            val halfX = if (side && surroundHalfWidth > 0f) surroundHalfWidth else localHalfX
            val localX = when (slot) {
                0, 3, 5 -> -halfX
                2 -> 0f
                else -> halfX
            }
            // Side and rear anchors may override the default height.
            val localY = when {
                slot == 2 -> 0f
                slot in 3..4 && sideHeight.isFinite() -> sideHeight
                slot in 5..6 && rearHeight.isFinite() -> rearHeight
                else -> localHalfY
            }
            val localZ = when (slot) {
                3, 4 -> sideDepth
                5, 6 -> rearDepth
                else -> 0.2f
            }
            geometry[18 + slot * 3] = localX; geometry[19 + slot * 3] = localY; geometry[20 + slot * 3] = localZ
            // The local offset becomes a world point along the normalised axes, then the full view
            // matrix, translation included, gives the view-space anchor.
            val ax = screen[12] + ux / ul * localX + vx / vl * localY + nx / nl * localZ
            val ay = screen[13] + uy / ul * localX + vy / vl * localY + ny / nl * localZ
            val az = screen[14] + uz / ul * localX + vz / vl * localY + nz / nl * localZ
            directions[slot * 3] = view[0] * ax + view[4] * ay + view[8] * az + view[12]
            directions[slot * 3 + 1] = view[1] * ax + view[5] * ay + view[9] * az + view[13]
            directions[slot * 3 + 2] = view[2] * ax + view[6] * ay + view[10] * az + view[14]
        }
        // Only fully finite anchors make the pose usable, and the timestamp starts the freshness
        // window.
        ready = directions.all { it.isFinite() }; updatedAt = System.nanoTime()
    }

    @Synchronized
    fun copyTo(engine: SteamAudioPrototype): Boolean {
        if (!ready || System.nanoTime() - updatedAt > 500_000_000L) return false
        for (slot in 0 until engine.speakers) {
            // A 7-speaker engine takes the rear pair in slots 3–4 and the side pair in 5–6, while
            // other counts copy in order. Offsets are byte positions, four bytes per float.
            val source = if (engine.speakers == 7) when (slot) { 3 -> 5; 4 -> 6; 5 -> 3; 6 -> 4; else -> slot } else slot
            for (axis in 0..2)
                engine.directions.putFloat((slot * 3 + axis) * Float.SIZE_BYTES, directions[source * 3 + axis])
        }
        // Room bounds, listener position and axes, then the per-speaker anchor offsets.
        if (DevRoomAcoustics.walls) {
            for (axis in 0 until 18) engine.roomGeometry.putFloat(axis * Float.SIZE_BYTES, geometry[axis])
            for (slot in 0 until engine.speakers) {
                val source = if (engine.speakers == 7) when (slot) { 3 -> 5; 4 -> 6; 5 -> 3; 6 -> 4; else -> slot } else slot
                for (axis in 0..2)
                    engine.roomGeometry.putFloat((18 + slot * 3 + axis) * Float.SIZE_BYTES, geometry[18 + source * 3 + axis])
            }
        }
        return true
    }

    @Synchronized fun reverbProfile(): Int = roomProfile

    @Synchronized fun wallGeometryReady(): Boolean {
        if (!ready || !geometry.all(Float::isFinite)) return false
        for (axis in 0..2) {
            val minimum = geometry[axis]
            val maximum = geometry[axis + 3]
            // Each extent must span 1 to 150 and contain the listener within 0.2: from -3 to 3, a
            // listener at 3.1 passes and one at 3.3 fails.
            if (maximum - minimum !in 1f..150f || geometry[6 + axis] !in minimum - 0.2f..maximum + 0.2f) return false
        }
        return true
    }
}
