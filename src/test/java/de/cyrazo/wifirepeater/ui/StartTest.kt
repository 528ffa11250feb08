/*
 * Checks a cold start from the launcher intent. The test drives the lifecycle through create,
 * start and resume itself. It then checks that the toolbar is shown with no title, that the three
 * tabs read Signal, Repeater and Info, that the scanning layer is visible, and that a scan was set
 * off whose results broadcast appears once the looper runs.
 */
package de.cyrazo.wifirepeater.ui

import android.net.wifi.WifiManager
import android.support.v7.app.ActionBar
import android.support.design.widget.TabLayout
import android.support.v7.widget.Toolbar
import android.view.View
import de.cyrazo.wifirepeater.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherStartsMainActivityWithToolbarTabsScanningLayerAndAScan() {
        radioFinds(network("home", "b1", -60))
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

        // Unlike setup(), this chain skips postCreate and making the activity visible, so the
        // checks hold with only the three basic lifecycle steps.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().resume().get()

        assertEquals(View.VISIBLE, activity.findViewById<Toolbar>(R.id.toolbar).visibility)
        // A zero result means the title display bit is cleared on the action bar.
        assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_SHOW_TITLE)
        val tabs = activity.findViewById<TabLayout>(R.id.sliding_tabs)
        assertEquals(listOf("Signal", "Repeater", "Info"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Checked before any idle, so the layer is visible while the first scan is still pending.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.wifi_scanning_layer).visibility)
        // The scan was started: the radio reports its results.
        idle()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION })
    }
}
