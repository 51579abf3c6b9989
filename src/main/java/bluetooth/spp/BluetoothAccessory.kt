/*
 * Runs a Bluetooth SPP server link as a three-state machine whose enter and exit hooks do the
 * connection work. enterState from STANDBY moves to CONNECTION_WAIT and starts an accept loop on
 * connectExecutor. Once a socket arrives, the read and send executors start, the listener gets a
 * writer, and the state becomes CONNECTED. exitState from either later state returns to STANDBY,
 * either stopping the accept loop or closing the streams and calling onDisconnect. A read failure
 * queues, on stateExecutor, an exit followed by an enter, which waits for a new client; lock
 * serialises these transitions across threads.
 */
package bluetooth.spp

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.renvetro.accessory_comm_plugin.AccessoryComm
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class BluetoothAccessory(
    context: Context,
    sppServiceName: String,
    sppUuid: String,
    listener: AccessoryComm.Listener
) : AccessoryComm(context, listener), AccessoryComm.Connection {
    /**
     * Set by the accept loop and cleared by closeSocket; a non-null value ends the accept loop.
     */
    private var socket: BluetoothSocket? = null
    /**
     * Created for each connection and null otherwise.
     */
    private var readExecutor: ExecutorService? = null
    /**
     * Null when not connected, so BluetoothSocketWriter's ?.submit drops any data sent then.
     */
    private var sendExecutor: ExecutorService? = null
    private val spp = BluetoothSppServer(context, sppServiceName, sppUuid)
    /**
     * Written only by setState under lock, but the accept loop reads it without the lock.
     */
    private var state: State = State.STANDBY
    /**
     * Reentrant, so restart can call exitState and enterState while already holding it.
     */
    private val lock = ReentrantLock()
    /**
     * A single thread, so only one accept loop runs at a time. cancelConnection shuts it down, and
     * the next startConnection makes a new one.
     */
    private var connectExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Runs restarts off the read thread, because a restart shuts down the read executor and waits
     * for it to end.
     */
    private val stateExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        private const val TAG = "BluetoothAccessory"
    }

    private fun startSendThread(stream: OutputStream) {
        sendExecutor = Executors.newSingleThreadExecutor()
    }

    /**
     * Both streams are closed before the executors stop, so a read blocked on the input stream can
     * fail and its thread can end within the stop wait.
     */
    private fun closeSocket() {
        socket?.inputStream?.close()
        socket?.outputStream?.close()
        socket = null

        stopReadThread()
        stopSendThread()
    }

    override fun receiveData(data: ByteArray) {}

    /**
     * Only STANDBY.enter and the exit hooks of the other two states change state, so enterState
     * while waiting or connected does nothing, and exitState in STANDBY only logs.
     */
    enum class State {
        STANDBY {
            override fun enter(accessory: BluetoothAccessory) {
                accessory.startConnecting()
            }

            override fun exit(accessory: BluetoothAccessory) {
                accessory.stopOnStandby()
            }
        },
        CONNECTION_WAIT {
            override fun enter(accessory: BluetoothAccessory) {
                accessory.onConnectionWait()
            }

            override fun exit(accessory: BluetoothAccessory) {
                accessory.stopOnConnectionWait()
            }
        },
        CONNECTED {
            override fun enter(accessory: BluetoothAccessory) {
                accessory.onConnected()
            }

            override fun exit(accessory: BluetoothAccessory) {
                accessory.stopOnConnected()
            }
        };

        abstract fun enter(accessory: BluetoothAccessory)
        abstract fun exit(accessory: BluetoothAccessory)
    }

    fun exitState() {
        lock.withLock {
            state.exit(this)
        }
    }

    fun enterState() {
        lock.withLock {
            state.enter(this)
        }
    }

    /**
     * Queues each payload on the single send thread, so writes go out in submission order without
     * blocking the caller; a write error is only logged.
     */
    private class BluetoothSocketWriter(private val accessory: BluetoothAccessory) : Connection {
        override fun receiveData(data: ByteArray) {
            accessory.sendExecutor?.submit {
                try {
                    accessory.socket?.outputStream?.write(data)
                } catch (e: IOException) {
                    Log.d(TAG, "@write : received IOException.")
                }
            }
        }
    }

    private fun stopOnConnected() {
        Log.d(TAG, "stopOnConnected")

        // Streams close and the state becomes STANDBY before the listener hears of the disconnect.
        closeSocket()
        setState(State.STANDBY)
        listener.onDisconnect()
    }

    // execute if connection has not established.
    private fun stopOnConnectionWait() {
        Log.d(TAG, "stopOnConnectionWait")

        // The state changes first, so when closing the server socket makes accept fail, the loop
        // sees a state other than CONNECTION_WAIT and exits instead of retrying.
        setState(State.STANDBY)
        cancelConnection()
    }

    private fun stopOnStandby() {
        Log.d(TAG, "stopOnStandby")
    }

    /**
     * Lets the reader finish for up to 1000 ms, then interrupts it; if this thread is itself
     * interrupted while waiting, it forces shutdown at once. The field is cleared in every case.
     */
    private fun stopReadThread() {
        readExecutor?.let { exec ->
            exec.shutdown()
            try {
                if (!exec.awaitTermination(1000L, TimeUnit.MILLISECONDS)) {
                    Log.d("Read Thread", "shutdownNow")
                    exec.shutdownNow() // interrupt.
                }
                Log.d("Read Thread", "termination")
            } catch (e: InterruptedException) {
                exec.shutdownNow()
            }
        }

        readExecutor = null
    }

    /**
     * Same pattern as stopReadThread: queued writes get up to 1000 ms, then any task that has not
     * run is dropped by shutdownNow.
     */
    private fun stopSendThread() {
        sendExecutor?.let { exec ->
            exec.shutdown()
            try {
                if (!exec.awaitTermination(1000L, TimeUnit.MILLISECONDS)) {
                    Log.d("Send Thread", "shutdownNow")
                    exec.shutdownNow() // interrupt.
                }
                Log.d("Send Thread", "termination")
            } catch (e: InterruptedException) {
                exec.shutdownNow()
            }
        }

        sendExecutor = null
    }

    private fun cancelConnection() {
        Log.d(TAG, "cancelConnection")

        // Closing the server socket aborts a blocked accept with an IOException, so the loop can
        // return within the 1000 ms wait; otherwise shutdownNow interrupts it, for example during
        // its one-second sleep.
        spp.close()
        connectExecutor.shutdown()
        try {
            if (!connectExecutor.awaitTermination(1000L, TimeUnit.MILLISECONDS)) {
                Log.d(TAG, "shutdownNow")
                connectExecutor.shutdownNow() // interrupt.
            }
            Log.d(TAG, "termination")
        } catch (e: InterruptedException) {
            connectExecutor.shutdownNow()
        }
    }

    private fun scheduleRestart() {
        stateExecutor.submit {
            restart()
        }
    }

    /**
     * The lock is held across exit and enter, so no other transition runs between them. A link
     * that a caller's exitState closed has already left CONNECTED and is not restarted.
     */
    private fun restart() {
        lock.withLock {
            if (state != State.CONNECTED) return
            exitState()
            enterState()
        }
    }

    /**
     * Every caller reaches this while holding lock, through a state hook or the commit block in
     * connectSocket.
     */
    private fun setState(newState: State) {
        Log.d(TAG, "status is changed to ${newState.name}")
        state = newState
    }

    private fun startStreams(inputStream: InputStream, outputStream: OutputStream) {
        startReadThread(inputStream)
        startSendThread(outputStream)
    }

    private fun startConnection() {
        Log.d(TAG, "startConnection")

        // cancelConnection leaves the executor shut down, so a later connection attempt needs a
        // fresh one.
        if (connectExecutor.isShutdown) connectExecutor = Executors.newSingleThreadExecutor()
        connectExecutor.submit {
            connectSocket()
        }
    }

    private fun connectSocket() {
        // Retries accept once a second while still waiting, after a failure or a null socket (no
        // permission). Stops once a socket arrives or the state leaves CONNECTION_WAIT.
        while (socket == null && state == State.CONNECTION_WAIT) {
            try {
                socket = spp.acceptConnection()
            } catch (e: IOException) {
                Log.e(TAG, "from bluetoothSppComm.connect", e)
            }
            if (socket == null && state == State.CONNECTION_WAIT) {
                Thread.sleep(1000L)
            }
        }

        // Both are null when the loop ended without a socket, and then nothing further happens.
        val inputStream = socket?.inputStream
        val outputStream = socket?.outputStream

        // start communication
        if (inputStream != null && outputStream != null) {
            // Streams start and the state becomes CONNECTED under the lock, so other transitions
            // see either none or all of it. A socket accepted after a stop is closed instead.
            lock.withLock {
                if (state != State.CONNECTION_WAIT) {
                    closeSocket()
                    return
                }
                startStreams(inputStream, outputStream)
                // The listener receives the writer before the state becomes CONNECTED, but no
                // other transition can run in between because the lock is held.
                listener.onConnect(BluetoothSocketWriter(this@BluetoothAccessory))
                setState(State.CONNECTED)
            }
        }
    }

    private fun onConnected() {}

    private fun onConnectionWait() {}

    private fun startConnecting() {
        // The state is set before the task is submitted, so the loop condition already holds when
        // the accept thread starts.
        setState(State.CONNECTION_WAIT)
        startConnection()
    }

    private fun startReadThread(inputStream: InputStream) {
        // A new executor for each connection, replacing the one that stopReadThread cleared.
        readExecutor = Executors.newSingleThreadExecutor()

        readExecutor?.submit {
            readLoop(inputStream)
        }
    }

    /**
     * Passes each single-byte read result to the listener. An IOException, for example from a
     * closed socket, schedules a restart, which runs only if the state is still CONNECTED.
     */
    private fun readLoop(inputStream: InputStream) {
        try {
            while (true) {
                // read() returns one byte value from 0 to 255, or -1 at end of stream.
                val data = inputStream.read()
                listener.onReceiveMessage(data)
            }
        } catch (e: IOException) {
            Log.d(TAG, "++++++++++++++ Received IOException +++++++++++++++++++++++++")
            scheduleRestart()
        }
    }
}
