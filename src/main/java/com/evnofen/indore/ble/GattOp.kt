/*
 * Describes the three GATT requests a queue can carry, each naming its target by service and
 * characteristic UUID strings, with writes carrying a payload.
 */
package com.evnofen.indore.ble

sealed class GattOp {
    /**
     * Non-null only for characteristic writes given one; null means the op is never dropped in
     * favour of a later one.
     */
    abstract val coalesceKey: String?

    class WriteCharacteristic(
        val serviceUuid: String,
        val charUuid: String,
        val payload: ByteArray,
        override val coalesceKey: String? = null,
    ) : GattOp()

    class WriteDescriptor(
        val serviceUuid: String,
        val charUuid: String,
        val descriptorUuid: String,
        val payload: ByteArray,
    ) : GattOp() {
        override val coalesceKey: String? = null
    }

    class ReadCharacteristic(
        val serviceUuid: String,
        val charUuid: String,
    ) : GattOp() {
        override val coalesceKey: String? = null
    }
}
