/*
 * Declares the file-private log tag "ValsaTor" for this file's logging.
 */
package com.valsator.app

private const val TAG = "ValsaTor"
