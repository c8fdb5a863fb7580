/*
 * Manages one BLE GATT client connection to a single device address and keeps connectionState in
 * step with it. connect stores the address and opens the link. The callback object then requests
 * an MTU, discovers services and hands control to the subclass through onServicesReady, which
 * subscribes or queues reads. Every read, write and descriptor write goes through opQueue, which
 * passes ops to dispatchOp one at a time. The queue advances on onOpComplete, called from the
 * matching callback or at once when no callback will come. On a disconnect the callback closes the
 * client, clears the queue, and then either finishes a user teardown, retries after status 133 or
 * reopens at once.
 */
package com.evnofen.indore.ble.gatt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.util.Log
import com.evnofen.indore.ble.GattOp
import com.evnofen.indore.ble.GattOpQueue
import com.evnofen.indore.core.device.ConnectionState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Platform sublayer base: one BLE connection lifecycle over the raw GATT
 * client. Owns open/connect, GATT-status-133 retry (fixed delay, limited
 * attempts), reconnect after an unexpected disconnect, service discovery,
 * subscribe setup and op queueing. All GATT ops serialize through one
 * [GattOpQueue].
 *
 * Subclass contract:
 * - [onServicesReady]: after discovery, call [subscribe] for your
 *   notifications (and may queue initial reads).
 * - [handleNotification]: one payload per notification.
 * - [handleRead]: char read completions (optional).
 * - [onTeardown]: drop feed-specific state on disconnect/BT-off.
 */
abstract class GattConnection(
    protected val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Written by connect, disconnect, handleAdapterOff and the GATT callback;
     * isConnectedOrConnecting reads it.
     */
    val connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)

    /**
     * Kept so the Connecting and Connected states and the log lines carry the name passed to
     * connect.
     */
    protected var deviceName: String = ""
        private set

    /**
     * Invoked from the callback's fallback branch, after onTeardown and the Connecting update and
     * just before the immediate reopen.
     */
    var onUnexpectedDisconnect: (() -> Unit)? = null

    /**
     * Set by openGatt and again on a successful connect, and nulled when the link closes; while it
     * is null, subscribe does nothing and dispatchOp completes ops without running them.
     */
    protected var gatt: BluetoothGatt? = null
    private var address: String? = null
    /**
     * Counts status-133 retries since the last connect call or successful connection, and is
     * compared against MAX_CONNECT_RETRIES.
     */
    private var connectAttempts = 0
    /**
     * Set before a deliberate teardown so the disconnect callback takes the quiet path instead of
     * retrying or reconnecting, and cleared once that path finishes.
     */
    private var userInitiatedDisconnect = false
    /** The delayed status-133 reopen; a disconnect or the adapter going off cancels it. */
    private var retryJob: Job? = null

    val currentAddress: String?
        get() = address

    /**
     * The queue hands each op to dispatchOp and waits for onOpComplete before dispatching the
     * next.
     */
    protected val opQueue = GattOpQueue { dispatchOp(it) }

    /**
     * Resets the retry budget and the user-disconnect flag so each connect call starts a fresh
     * attempt, then opens the link.
     */
    fun connect(deviceAddress: String, name: String) {
        this.address = deviceAddress
        deviceName = name
        userInitiatedDisconnect = false
        connectAttempts = 0
        connectionState.value = ConnectionState.Connecting(name)
        openGatt()
    }

    /**
     * With an open client, the state changes only when the disconnect callback arrives and sees
     * the flag; with no client no callback will come, so the state and flag are settled here.
     */
    fun disconnect() {
        userInitiatedDisconnect = true
        retryJob?.cancel()
        gatt?.disconnect()
        if (gatt == null) {
            connectionState.value = ConnectionState.Disconnected
            userInitiatedDisconnect = false
        }
    }

    /** Adapter went off: park state and drop the link. */
    fun handleAdapterOff() {
        // Closing rather than disconnecting means no disconnect callback follows, so this method
        // clears the queue, tears down and updates the state itself.
        userInitiatedDisconnect = true
        retryJob?.cancel()
        gatt?.close()
        gatt = null
        opQueue.clear()
        onTeardown()
        connectionState.value = ConnectionState.BluetoothOff
        userInitiatedDisconnect = false
    }

    val isConnectedOrConnecting: Boolean
        get() = connectionState.value is ConnectionState.Connected ||
            connectionState.value is ConnectionState.Connecting

    @SuppressLint("MissingPermission")
    internal fun openGatt() {
        // Returns without opening anything when there is no stored address or adapter, or when
        // getRemoteDevice throws on a malformed address; the link uses autoConnect false and the
        // LE transport.
        val addr = address ?: return
        val ad = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        val device: BluetoothDevice = runCatching { ad.getRemoteDevice(addr) }.getOrNull() ?: return
        // The client is stored at once so disconnect can reach it before the connection completes.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    // ---- collaborators --------------------------------------------------

    @SuppressLint("MissingPermission")
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // A successful connect resets the retry budget; discovery starts from onMtuChanged, or
            // directly here when the MTU request is not accepted.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connectAttempts = 0
                gatt = g
                connectionState.value = ConnectionState.Connected(deviceName)
                if (!g.requestMtu(REQUESTED_MTU)) g.discoverServices()
                return
            }
            // Intermediate states are ignored, and so is a connected report with a non-success
            // status.
            if (newState != BluetoothProfile.STATE_DISCONNECTED) return

            // Each disconnect closes the client and drops pending ops, since they belong to the
            // closed link.
            g.close()
            gatt = null
            opQueue.clear()

            when {
                userInitiatedDisconnect -> {
                    onTeardown()
                    connectionState.value = ConnectionState.Disconnected
                    userInitiatedDisconnect = false
                }

                // Example: the first three 133 disconnects raise connectAttempts to 1, 2 and 3,
                // each reopening after 600 ms; a fourth sees 3, fails the check and falls to the
                // branch below. The counter is reset only by connect or a successful connection.
                status == GATT_STATUS_133 && connectAttempts < MAX_CONNECT_RETRIES -> {
                    connectAttempts += 1
                    connectionState.value = ConnectionState.Connecting(deviceName)
                    // The job is kept so disconnect and handleAdapterOff can cancel the pending
                    // reopen.
                    retryJob = scope.launch {
                        delay(RETRY_DELAY_MS)
                        openGatt()
                    }
                }

                else -> {
                    // budget exhausted or unexpected disconnect: tear down
                    // and open a new connection right away
                    onTeardown()
                    connectionState.value = ConnectionState.Connecting(deviceName)
                    onUnexpectedDisconnect?.invoke()
                    openGatt()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery follows whatever the MTU outcome is; the status and the negotiated size
            // are not used.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onServicesReady(g)
            } else {
                Log.w(TAG, "$deviceName: service discovery failed ($status)")
            }
        }

        // pre-API-33 path
        @Deprecated("pre-33 path")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // Handles notifications only below API 33; on newer releases the three-argument
            // overload below receives them. A null cached value drops the notification.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                handleNotification(ch.uuid.toString().lowercase(), ch.value ?: return)
            }
        }

        // API 33 path
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            handleNotification(ch.uuid.toString().lowercase(), value)
        }

        @Deprecated("pre-33 path")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            g: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // Completes the op only below API 33, so each read advances the queue once; newer
            // releases deliver reads to the overload below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handleRead(ch.uuid.toString().lowercase(), ch.value ?: ByteArray(0))
                }
                opQueue.onOpComplete()
            }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            // A failed read still completes the op but is not passed to handleRead.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleRead(ch.uuid.toString().lowercase(), value)
            }
            opQueue.onOpComplete()
        }

        // The write status is not checked; this callback only frees the queue for the next op.
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            opQueue.onOpComplete()
        }

        // Completes the CCCD writes queued by subscribe.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            opQueue.onOpComplete()
        }
    }

    // ---- subclass-facing helpers ---------------------------------------

    protected abstract fun onServicesReady(gatt: BluetoothGatt)

    /**
     * charUuid arrives lowercased, so implementations compare it against lowercase strings.
     */
    protected abstract fun handleNotification(charUuid: String, value: ByteArray)

    protected open fun handleRead(charUuid: String, value: ByteArray) {}

    /**
     * Called on a user disconnect, on the fallback disconnect path and on adapter off, but not
     * before a status-133 retry.
     */
    protected abstract fun onTeardown()

    /** Queue enable-CCCD for [charUuid] (indications for 00002ad9, notifications otherwise). */
    @SuppressLint("MissingPermission")
    protected fun subscribe(serviceUuid: String, charUuid: String) {
        // Does nothing when there is no client or the service or characteristic is absent.
        // setCharacteristicNotification enables local delivery, and the queued write to descriptor
        // 00002902 enables it on the device.
        val g = gatt ?: return
        val ch = characteristic(g, serviceUuid, charUuid) ?: return
        g.setCharacteristicNotification(ch, true)
        val wantsIndication = charUuid.equals("00002ad9-0000-1000-8000-00805f9b34fb", ignoreCase = true)
        val enable = if (wantsIndication) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                     else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        opQueue.enqueue(
            GattOp.WriteDescriptor(serviceUuid, charUuid, "00002902-0000-1000-8000-00805f9b34fb", enable),
        )
    }

    protected fun enqueueRead(serviceUuid: String, charUuid: String) {
        opQueue.enqueue(GattOp.ReadCharacteristic(serviceUuid, charUuid))
    }

    // ---- op dispatch ----------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun dispatchOp(op: GattOp) {
        // Without a client no callback will come, so the op is completed at once to keep the queue
        // moving.
        val g = gatt ?: run {
            opQueue.onOpComplete()
            return
        }
        // accepted is false when the characteristic or descriptor is missing or the platform
        // refuses the request.
        val accepted = when (op) {
            is GattOp.WriteCharacteristic -> {
                val ch = characteristic(g, op.serviceUuid, op.charUuid)
                ch != null && writeCompat(g, ch, op.payload)
            }
            is GattOp.ReadCharacteristic -> {
                val ch = characteristic(g, op.serviceUuid, op.charUuid)
                ch != null && g.readCharacteristic(ch)
            }
            is GattOp.WriteDescriptor -> {
                val ch = characteristic(g, op.serviceUuid, op.charUuid)
                val d = ch?.getDescriptor(UUID.fromString(op.descriptorUuid))
                d != null && writeDescriptorCompat(g, d, op.payload)
            }
        }
        if (!accepted) opQueue.onOpComplete() // no callback coming; unblock queue
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun writeCompat(g: BluetoothGatt, ch: BluetoothGattCharacteristic, payload: ByteArray): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the call returns a status code, which is compared with SUCCESS;
            // older releases take the value from the characteristic and return a Boolean.
            g.writeCharacteristic(ch, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            ch.value = payload
            ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            g.writeCharacteristic(ch)
        }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun writeDescriptorCompat(g: BluetoothGatt, d: BluetoothGattDescriptor, payload: ByteArray): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(d, payload) == BluetoothStatusCodes.SUCCESS
        } else {
            d.value = payload
            g.writeDescriptor(d)
        }

    /**
     * Returns null when the service or characteristic is absent; UUID.fromString throws on a
     * malformed string rather than returning null.
     */
    private fun characteristic(g: BluetoothGatt, serviceUuid: String, charUuid: String) =
        g.getService(UUID.fromString(serviceUuid))
            ?.getCharacteristic(UUID.fromString(charUuid))

    companion object {
        const val TAG = "IndoreBle"
        const val GATT_STATUS_133 = 133
        const val MAX_CONNECT_RETRIES = 3
        const val RETRY_DELAY_MS = 600L
        const val REQUESTED_MTU = 185 // 3-byte ATT overhead + 182 payload
    }
}
