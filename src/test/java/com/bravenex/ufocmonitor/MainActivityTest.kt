/*
 * Robolectric tests that drive MainActivity against shadowed Bluetooth. start sets the adapter's
 * enabled state and bonded devices, then builds the activity; tap clicks a list entry.
 * awaitRequest and reply act as the controller over the shadow socket's streams: the app sends
 * "gd\n" for each frame and the test answers with a semicolon-separated line. Results arrive
 * asynchronously, so every wait polls in real time while idling the main looper. start or
 * connectToUfoc must run before any use of activity, which reads the lateinit controller.
 */
package com.bravenex.ufocmonitor

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val ufoc by lazy { device("UFOC", "00:11:22:33:44:55") }
    private val other by lazy { device("Other", "66:77:88:99:AA:BB") }
    /**
     * Lazy and shared: the tests set up this socket's shadow and check isConnected, so they rely
     * on the activity getting the same socket for ufoc and myUUID.
     */
    private val socket by lazy { ufoc.createRfcommSocketToServiceRecord(myUUID) }
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun device(name: String, address: String) =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * Adapter state is set before setup, which runs the activity through onResume, so the activity
     * sees that state on its first read. Each call replaces controller with a fresh activity.
     */
    private fun start(vararg devices: BluetoothDevice, enabled: Boolean = true) {
        shadowOf(adapter).setEnabled(enabled)
        // linkedSetOf keeps argument order, so start(other, ufoc) puts ufoc at position 1.
        shadowOf(adapter).setBondedDevices(linkedSetOf(*devices))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private val looper get() = shadowOf(Looper.getMainLooper())
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun list() = activity.findViewById<ListView>(R.id.list)

    /**
     * Checks first, then sleeps 10 ms and runs pending main-looper work so posted results reach
     * the views; fails once 5000 ms pass.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            looper.idle()
        }
    }

    /** Taps the entry at [position] and waits for the connection's outcome. */
    private fun tap(position: Int) {
        shadowOf(list()).performItemClick(position)
        // The progress view must already show right after the click, before the outcome.
        assertTrue(visible(R.id.layout_progress))
        waitUntil { !visible(R.id.layout_progress) }
    }

    /** Waits for the app's next request to the controller. */
    private fun awaitRequest() {
        val sink = shadowOf(socket).outputStreamSink
        // Exactly three bytes are read, which leaves later requests in the sink for the next wait.
        waitUntil { sink.available() >= 3 }
        assertEquals("gd\n", String(ByteArray(3).also { sink.read(it) }))
    }

    /** The controller answers one line; returns when the app asks for the next one. */
    private fun reply(line: String) {
        // After the line is flushed into the app's input, the following request shows the app has
        // consumed it.
        shadowOf(socket).inputStreamFeeder.apply { write(line.toByteArray()); flush() }
        awaitRequest()
    }

    private fun connectToUfoc() {
        start(other, ufoc)
        tap(1)
        assertTrue(visible(R.id.layout_data))
        // The app asks for the first frame right after connecting, before any reply.
        awaitRequest()
    }

    @Test
    fun startShowsDeviceListUnderActionBarWithMenu() {
        start(ufoc)
        assertTrue(activity.supportActionBar!!.isShowing)
        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        assertNotNull(menu.findItem(R.id.menu_settings))
        assertNotNull(menu.findItem(R.id.menu_exit))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(visible(R.id.layout_list))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.layout_progress).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.layout_data).visibility)
    }

    @Test
    fun withoutBluetoothHardwareItSaysSoAndFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // Built directly rather than through start, which configures the adapter.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Bluetooth is not supported on this hardware platform", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bluetoothOffAsksToEnableIt() {
        // Each pass builds a new activity. There is no list adapter until the enable result
        // arrives; then RESULT_OK lists the one device and RESULT_CANCELED finishes the activity.
        for (granted in listOf(true, false)) {
            start(ufoc, enabled = false)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
            assertEquals(REQUEST_ENABLE_BT, request.requestCode)
            assertNull(list().adapter)
            shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            assertEquals(granted, list().adapter?.count == 1)
            assertEquals(!granted, activity.isFinishing)
        }
        assertEquals("Bluetooth is not enabled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun listsEachPairedDeviceByNameAndAddress() {
        // Each entry is the name, a newline and the address, in bonded order.
        start(other, ufoc)
        assertEquals(listOf("Other\n66:77:88:99:AA:BB", "UFOC\n00:11:22:33:44:55"),
            (0 until list().count).map { list().getItemAtPosition(it) })
        start()
        assertEquals(0, list().count)
    }

    @Test
    fun connectsToTheTappedDeviceAndShowsItsData() {
        connectToUfoc()
        // Traced by position: 1500 goes to textView5, 24.5 to textView2, 35 to textView3 and 120
        // to textView4. Field 3 value 1 shows Speed control, field 2 value 3 shows RUN, and field
        // 6 value 0 shows NO ERROR.
        reply("a;1500;3;1;24.5;35;0;120\n")
        assertEquals(listOf("Speed control", "24.5", "35", "120", "1500", "RUN", "NO ERROR"),
            listOf(R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7).map(::text))
        // Here 0 in field 3 gives Torque control, 4 in field 2 gives STOP, and 2 in field 6 gives
        // UNDER VOLT.
        reply("b;900;4;0;23.9;36;2;80\n")
        assertEquals(listOf("Torque control", "23.9", "900", "STOP", "UNDER VOLT"),
            listOf(R.id.textView1, R.id.textView2, R.id.textView5, R.id.textView6, R.id.textView7).map(::text))
    }

    @Test
    fun frameRules() {
        connectToUfoc()
        reply("a;1500;3;1;24.5;35;0;120\n")
        // fewer than 8 fields: ignored
        reply("a;1600;3;0;24.5;35;0\n")
        // Both values stay from the previous eight-field frame.
        assertEquals("1500", text(R.id.textView5))
        assertEquals("Speed control", text(R.id.textView1))
        // a value that is not a number is dropped; "1.0" is shown as it is
        reply("a;1700;3;1.0;x;35;0;120\n")
        assertEquals("24.5", text(R.id.textView2))
        // Field 3 reaches textView1 as received, while the unparsable field 4 leaves textView2 at
        // 24.5.
        assertEquals("1.0", text(R.id.textView1))
        // a line over 40 bytes is not kept whole, and the next one still reads
        reply("a;1800;3;1;24.5;35;0;120;" + "0".repeat(20) + "\n")
        // That line is 25 characters plus 20 zeros, 45 bytes before the newline, so 1800 never
        // appears and 1700 stays.
        assertEquals("1700", text(R.id.textView5))
        reply("a;1900;3;1;24.5;35;0;120\n")
        assertEquals("1900", text(R.id.textView5))
    }

    @Test
    fun failedConnectClosesTheSocketAndShowsTheListAgain() {
        socket.close()
        // Touching socket here creates it before the activity starts, so the connect exception is
        // set on the instance the activity uses.
        shadowOf(socket).setConnectException(IOException("refused"))
        start(other, ufoc)
        tap(1)
        assertEquals("No connection, check the Bluetooth device you want to connect to!", ShadowToast.getTextOfLatestToast())
        assertTrue(visible(R.id.layout_list))
        assertFalse(socket.isConnected)
    }

    @Test
    fun fiveQuietSecondsDropTheLink() {
        connectToUfoc()
        reply("a;1500;3;1;24.5;35;0;120\n")
        looper.idleFor(Duration.ofSeconds(4))
        reply("a;1500;3;1;24.5;35;0;120\n")
        // After the second reply at 4 s, 4 more seconds is only 4 s of silence, so there is no
        // toast. One more second makes 5 s and drops the link.
        looper.idleFor(Duration.ofSeconds(4))
        assertNull(ShadowToast.getTextOfLatestToast())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("Connection is lost", ShadowToast.getTextOfLatestToast())
        assertFalse(socket.isConnected)
        assertTrue(visible(R.id.layout_list))
    }

    @Test
    fun menuOpensSettingsAndExits() {
        start(ufoc)
        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        // The settings screen is built from the captured intent to check that its content is a
        // preference fragment.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        assertTrue(settings.supportFragmentManager.findFragmentById(android.R.id.content) is PreferenceFragmentCompat)
        assertFalse(activity.isFinishing)
        shadowOf(activity).clickMenuItem(R.id.menu_exit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingStopsTheWatchdogAndClosesTheSocket() {
        connectToUfoc()
        reply("a;1500;3;1;24.5;35;0;120\n")
        controller.pause().stop().destroy()
        assertFalse(socket.isConnected)
        // Six seconds passes the five-second silence window, so no toast shows the watchdog was
        // removed on destroy.
        looper.idleFor(Duration.ofSeconds(6))
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
