/*
 * Value holder pairing a LAN address with its transport and gateway flag.
 */
package ru.braririo.screen

data class LanAddress(val address: String, val transport: LanTransport, val hasGateway: Boolean)
