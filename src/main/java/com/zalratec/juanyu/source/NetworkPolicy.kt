package com.zalratec.juanyu.source

import java.net.InetAddress

import okhttp3.HttpUrl

/**
 * Checks for request URLs and resolved addresses; both return Unit, so rejection can only be
 * signalled by throwing.
 */
interface NetworkPolicy {
    fun validateUrl(url: HttpUrl)
    fun validateAddress(address: InetAddress)
}
