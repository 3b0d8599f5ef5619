package com.zalratec.juanyu.source

import java.net.InetAddress
import okhttp3.HttpUrl

/**
 * The policy the app ships: only public addresses. This machine, private networks, link-local,
 * shared (carrier NAT), documentation, benchmarking, multicast and other reserved ranges are
 * refused with an IllegalArgumentException.
 */
object PublicNetworkPolicy : NetworkPolicy {
    private const val BLOCKED = "链接指向本机、内网或保留地址，已阻止访问"

    private val reserved = listOf(
        "0.0.0.0/8", "100.64.0.0/10", "192.0.0.0/24", "192.0.2.0/24", "198.18.0.0/15",
        "198.51.100.0/24", "203.0.113.0/24", "240.0.0.0/4",
        "::/96", "100::/64", "2001:db8::/32", "fc00::/7",
    ).map { InetAddress.getByName(it.substringBefore('/')).address to it.substringAfter('/').toInt() }
    private val embedding = listOf(ByteArray(16).apply { this[10] = -1; this[11] = -1 }, InetAddress.getByName("64:ff9b::").address)

    override fun validateUrl(url: HttpUrl) {
        val host = url.host.lowercase().trimEnd('.')
        require(host != "localhost" && !host.endsWith(".localhost") && !host.endsWith(".local")) { BLOCKED }
        // Literal addresses are checked here; names are checked on every address DNS returns.
        if (':' in host || host.matches(Regex("[0-9.]+"))) validateAddress(InetAddress.getByName(host))
    }

    override fun validateAddress(address: InetAddress) {
        val bytes = address.address
        require(
            !address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isLinkLocalAddress &&
                !address.isSiteLocalAddress && !address.isMulticastAddress &&
                reserved.none { (network, bits) -> inRange(bytes, network, bits) }
        ) { BLOCKED }
        // IPv4-mapped (::ffff:0:0/96) and NAT64 (64:ff9b::/96) addresses are judged by the IPv4
        // address they carry.
        if (embedding.any { inRange(bytes, it, 96) }) validateAddress(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
    }

    private fun inRange(bytes: ByteArray, network: ByteArray, bits: Int): Boolean =
        bytes.size == network.size && (0 until bits).all { bit ->
            val mask = 0x80 ushr (bit % 8)
            (bytes[bit / 8].toInt() and mask) == (network[bit / 8].toInt() and mask)
        }
}
