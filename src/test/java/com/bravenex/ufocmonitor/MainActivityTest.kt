package com.bravenex.ufocmonitor

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    private fun device(name: String, address: String) =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    private fun start(vararg devices: android.bluetooth.BluetoothDevice): MainActivity {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(linkedSetOf(*devices))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startShowsDeviceListUnderActionBarWithMenu() {
        val activity = start(device("UFOC", "00:11:22:33:44:55"))
        assertTrue(activity.supportActionBar!!.isShowing)
        val menu = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        assertNotNull(menu.findItem(R.id.menu_settings))
        assertNotNull(menu.findItem(R.id.menu_exit))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_list).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.layout_progress).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.layout_data).visibility)
    }
}
