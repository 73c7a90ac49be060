package com.valsator.app

import android.graphics.Bitmap

/** Access-ordered LRU of thumbnail bitmaps, capped to 48 entries. */
class ThumbnailCache : LinkedHashMap<String, Bitmap>(0, 0.75f, true) {
    /**
     * Called after each put; with access order on, eldest is the least recently read entry.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>): Boolean {
        if (size <= 48) return false
        // Free the evicted bitmap right away instead of leaving it to the GC.
        eldest.value.recycle()
        return true
    }
}
