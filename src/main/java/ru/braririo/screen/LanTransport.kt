/*
 * Link kinds whose declaration order ranks ETHERNET ahead of WIFI when sorting addresses.
 */
package ru.braririo.screen

enum class LanTransport { ETHERNET, WIFI }
