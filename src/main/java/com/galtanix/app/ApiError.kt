/*
 * Exception carrying an error code, a message and an optional per-field issue map.
 */
package com.galtanix.app

class ApiError(val code: String, override val message: String, val fieldIssues: Map<String, String> = emptyMap()) : Exception(message)
