/*
 * Bundles a version string, a numeric version code and a URL.
 */
package com.galtanix.app

data class AndroidUpdate(val version: String, val code: Long, val url: String)
