/*
 * Bundles a status code, an optional location string and an optional WebResponse.
 */
package com.zalratec.juanyu.source

internal data class WireReply(val code: Int, val location: String?, val web: WebResponse?)
