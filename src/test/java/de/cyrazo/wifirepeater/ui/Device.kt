/*
 * Helpers let the tests drive the app under Robolectric. Scan results go in through the
 * WifiManager shadow, permissions are granted on the application shadow, and broadcasts are sent
 * with the main looper advanced so they arrive before assertions. The activity is launched with
 * the package's launcher intent. Extensions then read pages from the ViewPager adapter, names from
 * the spinner, and visibility or TextSwitcher text, or they select tabs and spinner entries and
 * idle briefly so posted work runs.
 */
package de.cyrazo.wifirepeater.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.Spinner
import de.cyrazo.wifirepeater.R
import de.cyrazo.wifirepeater.core.WifiConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Plays the phone for the tests: Robolectric's shadows are its radio and its permission dialog. */
val app: Application get() = RuntimeEnvironment.getApplication()
/**
 * Looked up anew on each access, so every call reaches the same service shadow that radioFinds and
 * the tests configure.
 */
val wifi: WifiManager get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

/**
 * The level is the signal strength in dBm, so -40 is stronger than -80.
 */
fun network(ssid: String, bssid: String, dbm: Int) = ScanResult().apply { SSID = ssid; BSSID = bssid; level = dbm }

/**
 * Replaces the shadow's whole result list; calling it with no networks leaves the radio with an
 * empty list.
 */
fun radioFinds(vararg networks: ScanResult) = shadowOf(wifi).setScanResults(networks.toList())

fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * The idle runs receivers on the main looper before the caller asserts on the result.
 */
fun broadcast(intent: Intent) {
    app.sendBroadcast(intent)
    idle()
}

/**
 * Advances the paused main looper's clock by millis and runs every task due by then; with 0 only
 * already-due tasks run.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** MainActivity as the launcher starts it. */
fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()

fun MainActivity.page(position: Int) =
    (findViewById<android.support.v4.view.ViewPager>(R.id.viewpager).adapter as MainActivity.SampleFragmentPagerAdapter)
        .getRegisteredFragment(position) as BaseWifiFragment

/**
 * Reads names in adapter order; view!! throws if the fragment has no view yet.
 */
fun BaseWifiFragment.listed(): List<String> = view!!.findViewById<Spinner>(R.id.wifi_list).let { list ->
    (0 until list.count).map { (list.getItemAtPosition(it) as WifiConnection).name }
}

/**
 * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
 */
fun MainActivity.shown(id: Int) = findViewById<android.view.View>(id).visibility == android.view.View.VISIBLE

/** Robolectric's TextSwitcher always writes its child 1. */
fun BaseWifiFragment.shownText(id: Int) =
    (view!!.findViewById<android.widget.TextSwitcher>(id).getChildAt(1) as android.widget.TextView).text.toString()

/**
 * getTabAt!! throws for a position beyond the tab count; the 100 ms idle lets the page change and
 * its callbacks finish.
 */
fun MainActivity.selectTab(position: Int) {
    findViewById<android.support.design.widget.TabLayout>(R.id.sliding_tabs).getTabAt(position)!!.select()
    idle(100)
}

/**
 * The name must be in the list, because indexOf gives -1 for an unknown name.
 */
fun BaseWifiFragment.select(name: String) {
    view!!.findViewById<Spinner>(R.id.wifi_list).setSelection(listed().indexOf(name))
    idle(100)
}
