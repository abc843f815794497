/*
 * Declares an empty internal class with no members or behavior.
 */
package ru.braririo.screen

internal class ContentServerExternalSyntheticBackportWithForwarding0
