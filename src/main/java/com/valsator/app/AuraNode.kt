/*
 * One entry in a tree of folders and files, with nested children.
 */
package com.valsator.app

class AuraNode(val name: String, val isFolder: Boolean, val url: String = "", val size: Long = 0, val children: List<AuraNode> = emptyList())
