/*
 * Tests how MainActivity turns scan results into the first page's network list and which overlay
 * it shows: scanning, no networks, wifi off or no permission. Each test sets up radio results,
 * permission and settings before launch(). It then drives the activity with broadcasts, direct
 * listener or result calls and looper time. Finally it reads back the list, the layers, the
 * pending update callback and the count of scan broadcasts.
 */
package de.cyrazo.wifirepeater.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.SwitchCompat
import android.widget.Button
import android.widget.Spinner
import de.cyrazo.wifirepeater.R
import de.cyrazo.wifirepeater.core.WifiConnection
import de.cyrazo.wifirepeater.ui.view.GaugeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class NetworkListTest {

    /**
     * Carries no extras; each send only tells the activity to read the radio's current results
     * again.
     */
    private val scanResults = Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)

    /**
     * Counts all scan-results broadcasts recorded by the application shadow, so a rise between two
     * reads means a scan result went out in between.
     */
    private fun scans() = shadowOf(app).broadcastIntents.count { it.action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION }

    @Test
    fun scanResultsBecomeTheListConnectedFirstThenStrongest() {
        grantLocation()
        val connected = ShadowWifiInfo.newInstance()
        shadowOf(connected).setBSSID("b3")
        shadowOf(wifi).setConnectionInfo(connected)
        // The strongest entry, b0 at -40, has an empty SSID and is expected to be missing. b3 is
        // the connected BSSID, so office at -80 leads, then garden at -50 and home at -70 by
        // strength.
        radioFinds(network("", "b0", -40), network("home", "b1", -70), network("garden", "b2", -50), network("office", "b3", -80))

        val activity = launch().get()
        idle(100)

        val signal = activity.page(0)
        assertEquals(listOf("office", "garden", "home"), signal.listed())
        // The connected network sits at index 0 and becomes the fragment's conn.
        assertEquals(0, signal.view!!.findViewById<Spinner>(R.id.wifi_list).selectedItemPosition)
        assertEquals("office", signal.conn.name)
        // Level of -80 dBm: (-80 + 95) * 100 / 60 = 25.
        assertEquals(25f, signal.view!!.findViewById<GaugeView>(R.id.wifi_gauge).value)
        assertFalse(activity.shown(R.id.wifi_scanning_layer))
    }

    @Test
    fun anEmptyScanShowsTheNoNetworksLayerUntilNetworksAreFound() {
        grantLocation()
        // An empty result list, so the broadcast below reports no networks at all.
        radioFinds()
        val activity = launch().get()
        broadcast(scanResults)
        assertTrue(activity.shown(R.id.wifi_empty_list_layer))
        assertFalse(activity.shown(R.id.wifi_scanning_layer))

        radioFinds(network("home", "b1", -60))
        broadcast(scanResults)
        assertFalse(activity.shown(R.id.wifi_empty_list_layer))
        // The second broadcast with one result clears the empty layer and fills the list.
        assertEquals(listOf("home"), activity.page(0).listed())
    }

    @Test
    fun pullToRefreshScansAtOnceAndStopsTheIndicatorWithTheList() {
        grantLocation()
        radioFinds(network("home", "b1", -60))
        val activity = launch().get()
        val refresh = activity.page(0).view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // Between two scans the next one waits UPDATE_INTERVAL.
        assertTrue(activity.wifiUpdateHandler.hasCallbacks(activity.wifiUpdateRunnable))
        val before = scans()

        // Sets the indicator as a swipe would, so the test can see the list update turn it off
        // again.
        refresh.isRefreshing = true
        // SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it and
        // calls onRefresh directly, as a finished swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        // The refresh drops the pending periodic update instead of waiting for it.
        assertFalse(activity.wifiUpdateHandler.hasCallbacks(activity.wifiUpdateRunnable))
        // Running the looper lets the immediate scan report its results, which both raises the
        // count and ends the indicator.
        idle()
        assertTrue(scans() > before)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun wifiOffShowsTheEnableLayerWhoseSwitchTurnsWifiOn() {
        grantLocation()
        // Scanning with wifi off is switched off too, so the radio's one result is expected to
        // stay unlisted while wifi is disabled.
        Settings.Global.putInt(app.contentResolver, Settings.Global.WIFI_SCAN_ALWAYS_AVAILABLE, 0)
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED)
        radioFinds(network("home", "b1", -60))
        val activity = launch().get()
        assertTrue(activity.shown(R.id.wifi_enable_layer))
        assertEquals(emptyList<String>(), activity.page(0).listed())

        val switch = activity.findViewById<SwitchCompat>(R.id.wifi_enable_switch)
        // Checking the switch turns wifi on through the shadow and disables the switch until a
        // state broadcast arrives.
        switch.isChecked = true
        assertTrue(wifi.isWifiEnabled)
        assertFalse(switch.isEnabled)

        broadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
        assertFalse(activity.shown(R.id.wifi_enable_layer))
        // A later DISABLED broadcast shows the layer again and resets the switch to enabled and
        // unchecked, ready for another tap.
        broadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
        assertTrue(activity.shown(R.id.wifi_enable_layer))
        assertTrue(switch.isEnabled)
        assertFalse(switch.isChecked)
    }

    @Test
    fun locationPermissionIsAskedForDeniedAskedAgainAndGranted() {
        // No grantLocation here, so launching finds the permission missing and asks for it.
        radioFinds(network("home", "b1", -60))
        val activity = launch().get()
        val first = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), first.requestedPermissions.toList())

        // The denial is fed straight into the result callback; while the no-permission layer
        // shows, a second of looper time starts no scan.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.shown(R.id.wifi_no_permission_layer))
        val scans = scans()
        idle(1000)
        assertEquals(scans, scans())

        // The layer's button asks again, and assertNotSame proves a fresh request was made rather
        // than the old one left in place.
        activity.findViewById<Button>(R.id.wifi_no_permission_button).performClick()
        val again = shadowOf(activity).lastRequestedPermission
        assertNotSame(first, again)

        // The result callback does not change the shadow's permission state, so the grant is
        // recorded first to match the reported result.
        grantLocation()
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(activity.shown(R.id.wifi_no_permission_layer))
        assertEquals(listOf("home"), activity.page(0).listed())
    }

    @Test
    fun withTheRationaleToShowTheNoPermissionLayerShowsInsteadOfAsking() {
        // With the rationale flag set, launch shows the no-permission layer and never asks, so no
        // request is recorded.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true)
        radioFinds(network("home", "b1", -60))
        val activity = launch().get()
        assertTrue(activity.shown(R.id.wifi_no_permission_layer))
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun recreationKeepsTheLayersTheListAndTheSelectedNetwork() {
        grantLocation()
        radioFinds(network("home", "b1", -60), network("garden", "b2", -70), network("office", "b3", -50), network("attic", "b4", -80))
        val controller = launch()
        idle(100)
        // By strength the order is office, home, garden, attic, so garden is a later item, not the
        // default first one.
        controller.get().page(0).select("garden")
        assertEquals("garden", controller.get().page(0).conn.name)

        // recreate destroys the activity and builds a new one from its saved state, so the list,
        // the selection and the hidden scanning layer must come back from that state.
        controller.recreate()
        idle(100)

        val activity = controller.get()
        assertEquals("garden", activity.page(0).conn.name)
        assertEquals("garden", (activity.page(0).view!!.findViewById<Spinner>(R.id.wifi_list).selectedItem as WifiConnection).name)
        assertEquals(4, activity.page(0).listed().size)
        assertFalse(activity.shown(R.id.wifi_scanning_layer))
    }

    @Test
    fun anEmulatorListsItsSampleNetworksTwoSecondsAfterWifiIsOn() {
        // No scan results are given to the radio, so the sixteen names expected later must come
        // from the app once this build fingerprint is set.
        ShadowBuild.setFingerprint("generic/sdk_gphone/generic:15/test-keys")
        Settings.Global.putInt(app.contentResolver, Settings.Global.WIFI_SCAN_ALWAYS_AVAILABLE, 0)
        val activity = launch().get()

        broadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
        // After 1900 ms the list is still empty; 200 ms more, 2100 in all, passes the two-second
        // mark and fills it.
        idle(1900)
        assertEquals(emptyList<String>(), activity.page(0).listed())
        idle(200)
        assertEquals(16, activity.page(0).listed().size)
        assertEquals("cantanea", activity.page(0).conn.name)
    }
}
