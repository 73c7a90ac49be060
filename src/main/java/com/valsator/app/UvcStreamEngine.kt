/*
 * Declares the USB control-request constants for negotiating a UVC MJPEG stream: probe/commit
 * selectors, descriptor subtypes, request types and request codes.
 */
package com.valsator.app

private const val TAG = "ValsaTor_HDMI"

// USB class/request constants for UVC stream negotiation.

// UVC video-class control selectors (addressed as wValue<<8).
private const val VS_PROBE_CONTROL = 0x0100
private const val VS_COMMIT_CONTROL = 0x0200
// Stream format / frame descriptor subtypes.
private const val VS_FORMAT_MJPEG = 0x06
private const val VS_FRAME_MJPEG = 0x07
// bmRequestType
private const val REQ_TYPE_SET = 0x21   // host→device
private const val REQ_TYPE_GET = 0xA1   // device→host
// bRequest
private const val SET_CUR = 0x01
private const val GET_CUR = 0x81
