/*
 * Normalizes each candidate's address through Wire.localIpv4, drops any candidate for which that
 * call throws, and ranks the rest so that the best entry per address is kept.
 */
package ru.braririo.screen

object LanAddresses {
    fun sorted(candidates: List<LanAddress>): List<LanAddress> = candidates
        .mapNotNull { candidate ->
            runCatching { candidate.copy(address = Wire.localIpv4(candidate.address)) }.getOrNull()
        }
        .sortedWith(
            compareByDescending<LanAddress> { it.hasGateway }
                .thenBy { it.transport.ordinal }
                .thenBy { it.address },
        )
        .distinctBy { it.address }
}
