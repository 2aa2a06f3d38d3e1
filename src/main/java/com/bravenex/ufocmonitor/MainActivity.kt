/*
 * Connects over Bluetooth RFCOMM to a paired device picked from a list, then polls it for
 * newline-terminated, semicolon-separated telemetry lines and shows the fields in text views and a
 * gauge. The activity switches among three overlapping layouts: device list, progress and data. A
 * connect thread opens the socket and hands it to a reader thread, which sends a request, reads
 * until a newline, parses, waits 100 ms and requests again. A 5 s watchdog timer, re-armed on each
 * line, closes the socket and returns to the list when lines stop arriving. Worker threads change
 * views through the activity's runOnUiThread helpers.
 */
package com.bravenex.ufocmonitor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import de.nitri.gauge.Gauge
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Request code sent with the enable-Bluetooth intent; onActivityResult checks it to recognise that
 * answer.
 */
internal const val REQUEST_ENABLE_BT = 1

/**
 * myUUID is built from this string, and ThreadConnectBTdevice creates its client socket from it,
 * so the remote device must offer a service record with this UUID.
 */
val UUID_STRING_WELL_KNOWN_SPP = "00001101-0000-1000-8000-00805F9B34FB"
/** The uuid. */
val myUUID = UUID.fromString(UUID_STRING_WELL_KNOWN_SPP)

class MainActivity : AppCompatActivity() {

    // Null on hardware without Bluetooth; onCreate finishes the activity in that case before any
    // other adapter call.
    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    var prefs: SharedPreferences? = null

    var pairedDeviceArrayList: ArrayList<String>? = null
    var pairedDeviceAdapter: ArrayAdapter<String>? = null
    var listViewPairedDevice: ListView? = null
    // Replaced on each list click. The watchdog and onDestroy close its socket through cancel.
    private var myThreadConnectBTdevice: ThreadConnectBTdevice? = null
    var myThreadConnected: ThreadConnected? = null

    var layoutList: FrameLayout? = null
    var layoutProgress: FrameLayout? = null
    var layoutData: TableLayout? = null

    // Latest numeric value per key, written by setDataToView only when the value parses as a
    // float; voltage and speed start at 0.
    var dataSet: MutableMap<String, Float> = mutableMapOf("voltage" to 0f, "speed" to 0f)

    /**
     * Watchdog for incoming data: the reader arms it when it starts and re-arms it on every
     * complete line, so it fires after 5 s with no newline received.
     */
    val timerConnectionLost = object : CountDownTimer(5000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            //здесь можно указать действия, которые необходимо выполнять во время отчета таймера
        }

        // Closing the socket makes the reader's blocking read throw IOException, which ends its
        // loop. The list is shown again so another device can be chosen. Nothing happens if no
        // connection was ever started.
        override fun onFinish() {
            Toast.makeText(applicationContext, "Connection is lost", Toast.LENGTH_LONG).show()
            if (myThreadConnectBTdevice != null) {
                myThreadConnectBTdevice!!.cancel()
                setVisibleListLayout()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        prefs =  PreferenceManager.getDefaultSharedPreferences(this)

        // These views must be found before setVisibleListLayout runs, because it dereferences them
        // with !!.
        listViewPairedDevice = findViewById<ListView>(R.id.list)

        layoutList = findViewById<FrameLayout>(R.id.layout_list)
        layoutProgress = findViewById<FrameLayout>(R.id.layout_progress)
        layoutData = findViewById<TableLayout>(R.id.layout_data)
        setVisibleListLayout()

        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not supported on this hardware platform", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // When Bluetooth is off, the list is filled later by onActivityResult if the user enables
        // it; otherwise it is filled now.
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        } else
            getBTList()
    }

    override fun onDestroy() {
        super.onDestroy()
        timerConnectionLost.cancel()
        if (myThreadConnectBTdevice != null) {
            myThreadConnectBTdevice!!.cancel()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_exit -> {
                finish()
            }

            R.id.menu_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }

        }
        return true
    }

    // A refusal closes the activity, since there is no adapter to connect with.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                getBTList()
            } else {
                Toast.makeText(this, "Bluetooth is not enabled", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    // Each row reads "name\naddress", and the click handler relies on the address being the last
    // 17 characters. With no paired devices, no adapter or listener is set and the list stays
    // empty.
    fun getBTList() {
        val pairedDevices = bluetoothAdapter.bondedDevices

        if (pairedDevices.size > 0) {

            pairedDeviceArrayList = ArrayList()

            for (device in pairedDevices) {
                pairedDeviceArrayList?.add(device.name + "\n" + device.address)
            }

            pairedDeviceAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, pairedDeviceArrayList!!)
            listViewPairedDevice?.adapter = pairedDeviceAdapter

            listViewPairedDevice!!.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->

                    setVisibleProgressLayout()

                    // For a row "Controller\n00:11:22:33:44:55", the substring below keeps
                    // "00:11:22:33:44:55".
                    val itemValue: String = listViewPairedDevice!!.getItemAtPosition(position) as String

                    // MAC-address from device
                    val MAC_address: String = itemValue.substring(itemValue.length - 17)

                    val device = bluetoothAdapter.getRemoteDevice(MAC_address)
                    // The progress layout stays visible until this thread either connects or
                    // fails.
                    myThreadConnectBTdevice = ThreadConnectBTdevice(device)
                    myThreadConnectBTdevice!!.start()  // Запускаем поток для подключения Bluetooth
                }
        }
    }

    // The three layout helpers post to the UI thread, so worker threads may call them; exactly one
    // layout is visible after each.
    fun setVisibleListLayout() {
        runOnUiThread{
            layoutList!!.visibility = View.VISIBLE
            layoutProgress!!.visibility = View.INVISIBLE
            layoutData!!.visibility = View.INVISIBLE
        }
    }

    fun setVisibleProgressLayout() {
        runOnUiThread{
            layoutList!!.visibility = View.INVISIBLE
            layoutProgress!!.visibility = View.VISIBLE
            layoutData!!.visibility = View.INVISIBLE
        }
    }
    fun setVisibleDataLayout() {
        runOnUiThread{
            layoutList!!.visibility = View.INVISIBLE
            layoutProgress!!.visibility = View.INVISIBLE
            layoutData!!.visibility = View.VISIBLE
        }
    }

    // Updates every text view whose contentDescription equals key. A value that does not parse as
    // a float is dropped entirely, coded fields included. For mode, status and flags the code is
    // mapped to a label, e.g. status "3" shows RUN; an unmapped code such as "9", or "3.0", is
    // shown as written.
    fun setDataToView(key: String?, value: String) {
        val dataViews = intArrayOf(R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7)
        val dataTextValues = mapOf(
            "mode" to mapOf("0" to "Torque control", "1" to "Speed control"),
            "status" to mapOf("0" to "INIT", "1" to "IDLE", "2" to "START", "3" to "RUN", "4" to "STOP", "5" to "FAULT"),
            "flags" to mapOf("0" to "NO ERROR", "1" to "FOC DURATION", "2" to "UNDER VOLT", "3" to "OVER VOLT", "4" to "OVER TEMP", "5" to "START UP", "6" to "SPEED FDBK", "7" to "BREAK IN", "8" to "SW ERROR")
        )


        val number = value.toFloatOrNull() ?: return

        for (dataView in dataViews) {
            val currentView = findViewById<TextView>(dataView)
            if (currentView.contentDescription == key) {
                dataSet.put(key.toString(), number)

                var text = dataTextValues[key]?.get(value)

                if (text == null) {
                    text = value
                }

                runOnUiThread{
                    currentView.text = text
                }
            }
        }
    }

    // Поток, который отвечает за подключение Bluetooth
    inner class ThreadConnectBTdevice(device: BluetoothDevice) : Thread() {

        private var bluetoothSocket: BluetoothSocket? = null

        /**
         * If socket creation fails the field stays null, and run then reports a failed connection.
         */
        init {
            try{
                bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Blocks in connect on this worker thread. Failure shows a toast, returns to the list and
         * closes the socket. Success shows the data layout and hands the same socket to a new
         * ThreadConnected.
         */
        override fun run() {
                var success: Boolean = false
            try {
                (bluetoothSocket ?: throw IOException("No socket")).connect()
                success = true

            } catch (e: IOException) {
                e.printStackTrace()
                runOnUiThread{
                    Toast.makeText(applicationContext,"No connection, check the Bluetooth device you want to connect to!", Toast.LENGTH_LONG).show()
                    setVisibleListLayout()
                }
                try {
                    bluetoothSocket?.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
            if(success) {
                setVisibleDataLayout()
                myThreadConnected = ThreadConnected(bluetoothSocket)
                myThreadConnected?.start()
            }
        }

        /**
         * Called from the watchdog and onDestroy; closing the socket also ends a running
         * ThreadConnected read.
         */
        fun cancel() {
            try {
                bluetoothSocket?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }

    // Runs the request/read loop on a socket that is already connected; both streams come from the
    // socket passed in by ThreadConnectBTdevice.
    inner class ThreadConnected(bluetoothSocket: BluetoothSocket?) : Thread() {

        private var connectedInputStream: InputStream? = null
        private var connectedOutputStream: OutputStream? = null

        init {
            try {
                connectedInputStream = bluetoothSocket!!.inputStream
                connectedOutputStream = bluetoothSocket.outputStream
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Polls one frame at a time: it sends a request, collects bytes into rb until a newline
         * (byte 10), parses, then waits 100 ms before the next request. The watchdog is armed
         * before the first request and restarted on each newline. An IOException, as when the
         * socket is closed, ends the loop and the thread.
         */
        override fun run() {
            var rb = ByteArray(40)
            var rb_index: Int = 0
            timerConnectionLost.start()
            getDataFrame()
            while (true) {
                try {
                    // Читаем из входящего потока данных
                    val buffer = ByteArray(1)
                    connectedInputStream!!.read(buffer)
                    // A line of more than 40 bytes before its newline is cut. The first 40 bytes
                    // are discarded and collection restarts, so only the tail reaches parsePacket.
                    if (rb_index >= rb.size) {
                        rb = ByteArray(40)
                        rb_index = 0
                    }
                    rb[rb_index++] = buffer[0]

                    if(buffer[0].toInt()==10) {

                        timerConnectionLost.cancel()
                        timerConnectionLost.start()

                        // rb still holds zero bytes after the newline. They end up in the last
                        // split part, which is never read.
                        parsePacket(rb)
                        rb = ByteArray(40)
                        rb_index = 0
                        Thread.sleep(100)
                        getDataFrame()
                    }

                } catch (e: IOException) {
                    break
                }
            }
        }

        /**
         * Example: "0;1500;3;1;24.1;35;0;120\n" gives 9 parts once the newline becomes ';'. The
         * results are speed 1500, status RUN, mode Speed control, voltage 24.1, temperature 35,
         * flags NO ERROR and power 120.
         */
        fun parsePacket(rb: ByteArray): Unit {
            val strRb = (String(rb, Charsets.UTF_8)).replace('\n', ';')
            val strData = strRb.split(";");
            // A frame with fewer than 8 fields (9 parts) is ignored as a whole. Field 0 is never read.
            if (strData.size < 9) {
                return
            }

            setDataToView("mode", strData[3])
            setDataToView("voltage", strData[4])
            setDataToView("temperature", strData[5])
            setDataToView("power", strData[7])
            setDataToView("speed", strData[1])
            setDataToView("status", strData[2])
            setDataToView("flags", strData[6])

            val gauge = findViewById<Gauge>(R.id.gauge)
            // The gauge follows field 1 (speed) when it is numeric; like the text views, it is
            // moved on the UI thread.
            strData[1].toFloatOrNull()?.let { runOnUiThread { gauge.moveToValue(it) } }
        }

        // Requests one data frame from the controller ("gd\n")
        fun getDataFrame(): Unit {
            val bytesDataRep = byteArrayOf(0x67, 0x64, 0x0A)
            write(bytesDataRep)
        }

        /**
         * Write errors are only printed. A failed request leaves the reader waiting for a line,
         * and the watchdog then ends the connection after 5 s.
         */
        fun write(buffer: ByteArray) {
            try {
                connectedOutputStream!!.write(buffer)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
