package com.evnofen.indore.ble

/**
 * Byte-parsing helpers shared by the BLE parsers. Reads bytes by index.
 *
 * All multi-byte BLE values are little-endian.
 */

/** Reads an unsigned 8-bit value at [offset]. */
fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xFF

/** Reads an unsigned little-endian 16-bit value at [offset]. */
fun ByteArray.u16(offset: Int): Int =
    (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)

/** Reads a signed little-endian 16-bit value at [offset]. */
fun ByteArray.s16(offset: Int): Int = u16(offset).toShort().toInt()

/** Reads an unsigned little-endian 32-bit value at [offset] (as a [Long]). */
fun ByteArray.u32(offset: Int): Long =
    (u16(offset).toLong()) or ((u16(offset + 2).toLong()) shl 16)
