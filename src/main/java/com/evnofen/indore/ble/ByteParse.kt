package com.evnofen.indore.ble

/**
 * Byte-parsing helpers shared by the BLE parsers. Reads bytes by index.
 *
 * All multi-byte BLE values are little-endian.
 */

/** Reads an unsigned 8-bit value at [offset]. */
fun u8(bytes: ByteArray, offset: Int): Int = bytes[offset].toInt() and 0xFF

/** Reads an unsigned little-endian 16-bit value at [offset]. */
fun u16(bytes: ByteArray, offset: Int): Int =
    (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

/** Reads a signed little-endian 16-bit value at [offset]. */
fun s16(bytes: ByteArray, offset: Int): Int = u16(bytes, offset).toShort().toInt()

/** Reads an unsigned little-endian 32-bit value at [offset] (as a [Long]). */
fun u32(bytes: ByteArray, offset: Int): Long =
    (u16(bytes, offset).toLong()) or ((u16(bytes, offset + 2).toLong()) shl 16)
