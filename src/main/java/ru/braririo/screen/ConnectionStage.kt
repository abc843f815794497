/*
 * Steps of connecting; ConnectionErrors uses TV_APPROVAL to word timeouts.
 */
package ru.braririo.screen

enum class ConnectionStage { CONNECT, CERTIFICATE, TV_APPROVAL }
