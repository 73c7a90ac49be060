package com.valsator.app

/** The head pose of one tracking update and its timestamp, replaced as a whole. */
data class XrViewData(
    val headPose: HeadPose = HeadPose(),
    val timestamp: Long = 0L,
)
