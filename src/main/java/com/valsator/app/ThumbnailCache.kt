package com.valsator.app

import android.graphics.Bitmap

/** Access-ordered LRU of thumbnail bitmaps, capped to 48 entries. */
class ThumbnailCache : LinkedHashMap<String, Bitmap>(0, 0.75f, true) {
    /**
     * Called after each put; with access order on, eldest is the least recently read entry.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean {
        // The evicted bitmap may still be drawn, so it is left to the GC rather than recycled.
        return size > 48
    }
}
