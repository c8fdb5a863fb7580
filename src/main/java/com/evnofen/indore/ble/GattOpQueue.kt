/*
 * Runs GATT operations one at a time: enqueue dispatches straight away when nothing is in flight
 * and otherwise queues, and onOpComplete must follow each finished op to dispatch the next.
 */
package com.evnofen.indore.ble

class GattOpQueue(private val dispatch: (GattOp) -> Unit) {

    private val pending = ArrayDeque<GattOp>()
    private var inFlight: GattOp? = null
    private val lock = Any()

    val inFlightOp: GattOp?
        get() = synchronized(lock) { inFlight }

    val pendingCount: Int
        get() = synchronized(lock) { pending.size }

    fun enqueue(op: GattOp) {
        val shouldDispatch: GattOp? = synchronized(lock) {
            if (inFlight == null) {
                inFlight = op
                op
            } else {
                val key = op.coalesceKey
                if (key != null) {
                    // Earlier queued ops with the same key are dropped, so pending A(k), B, then
                    // C(k) leaves B, C.
                    pending.removeAll { it.coalesceKey == key }
                }
                pending.addLast(op)
                null
            }
        }
        shouldDispatch?.let { dispatch(it) }
    }

    fun onOpComplete() {
        val next = synchronized(lock) {
            val op = pending.removeFirstOrNull()
            // An empty queue leaves inFlight null, so the next enqueue dispatches immediately.
            inFlight = op
            op
        }
        next?.let { dispatch(it) }
    }

    fun clear() {
        synchronized(lock) {
            pending.clear()
            inFlight = null
        }
    }
}
