package com.valsator.app

/** A discovered AuraLink server. */
class AuraLinkServer(val ip: String, val port: Int, val name: String, @Volatile var lastSeen: Long)
