package com.valsator.app

/** One file of an AuraLink server's flat library list; url is the full http URL. */
class AuraLinkFile(val name: String, val url: String, val size: Long)
