/*
 * Single-bit flags for gamepad buttons that combine into one Int mask. ALL sets all thirteen
 * flags, which gives 32731 (0x7FDB).
 */
package ru.braririo.screen

object GamepadButtons {
    const val A = 1 shl 0
    const val B = 1 shl 1
    const val X = 1 shl 3
    const val Y = 1 shl 4
    const val L1 = 1 shl 6
    const val R1 = 1 shl 7
    const val L2 = 1 shl 8
    const val R2 = 1 shl 9
    const val SELECT = 1 shl 10
    const val START = 1 shl 11
    const val MODE = 1 shl 12
    const val L3 = 1 shl 13
    const val R3 = 1 shl 14
    const val ALL = A or B or X or Y or L1 or R1 or L2 or R2 or SELECT or START or MODE or L3 or R3
}
