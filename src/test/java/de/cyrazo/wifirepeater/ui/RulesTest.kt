/*
 * Checks the rules the screens rest on. These are the dBm-to-level scale and repeater band of
 * WifiConnection, its parcel round trip, comparator order and the state bits set by the list
 * observer. They also cover the Dynamics spring's capped step, GaugeView's clamp, and which label
 * and link each tab shows at the edges of its bands. Most tests build objects directly; the last
 * two launch the activity and set conn on its pages.
 */
package de.cyrazo.wifirepeater.ui

import android.os.Parcel
import android.view.View
import android.widget.Button
import de.cyrazo.wifirepeater.R
import de.cyrazo.wifirepeater.core.WifiConnection
import de.cyrazo.wifirepeater.ui.view.Dynamics
import de.cyrazo.wifirepeater.ui.view.GaugeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Only the strength varies; id and name are fixed and the other constructor arguments keep
     * their defaults.
     */
    private fun at(dbm: Int) = WifiConnection("id", "name", dbm)

    @Test
    fun levelMapsMinus95ToMinus35OntoZeroTo100AndRepeaterBandIs35To55() {
        // Level is (dbm + 95) * 100 / 60, clamped to 0..100 and cut down to a whole number. For
        // example -94 gives 1.67, so 1; -74 gives 35; -62 gives 55; -36 gives 98.33, so 98.
        assertEquals(listOf(0, 0, 1, 35, 55, 98, 100, 100),
            listOf(-96, -95, -94, -74, -62, -36, -35, -20).map { at(it).level() })
        // The repeater band is level 35 to 55 inclusive: -75 gives 33 and -61 gives 56, both
        // outside.
        assertEquals(listOf(false, true, true, false),
            listOf(-75, -74, -62, -61).map { at(it).repeatSignal() })
    }

    @Test
    fun connectionSurvivesAParcel() {
        val conn = WifiConnection("b1", "home", -60, current = true, active = true)
        val parcel = Parcel.obtain()
        conn.writeToParcel(parcel, 0)
        // The parcel must be rewound before reading, or createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0)
        assertEquals(conn, WifiConnection.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun comparatorPutsTheConnectedNetworkFirstThenTheStrongest() {
        val connected = WifiConnection("c", "c", -90, current = true)
        val sorted = listOf(at(-80), connected, at(-40), at(-60)).sortedWith(WifiConnectionComparator())
        // The current network comes first even at -90; the rest follow from strongest to weakest.
        assertEquals(listOf(-90, -40, -60, -80), sorted.map { it.strength })
    }

    @Test
    fun connectionListObserverSetsTheLayerBits() {
        val activity = launch().get()
        val noConnections = MainActivity.State.NO_CONNECTIONS
        // Each assignment to wifiConnections runs the observer, which reads wifiEnabled as set
        // just before. With wifi off, an empty list clears both the scanning and no-connections
        // bits.
        activity.wifiEnabled = false
        activity.wifiConnections = arrayListOf()
        assertEquals(0, activity.state and (MainActivity.State.SCANNING or noConnections))

        activity.wifiEnabled = true
        activity.wifiConnections = arrayListOf()
        // With wifi on, an empty list sets the no-connections bit, and a non-empty list after it
        // clears that bit again.
        assertEquals(noConnections, activity.state and noConnections)
        activity.wifiConnections = arrayListOf(at(-60))
        assertEquals(0, activity.state and noConnections)

        // A later non-empty list leaves the bits as they are.
        activity.updateUIState(activity.state or noConnections)
        activity.wifiConnections = arrayListOf(at(-50))
        // The layers follow the state bits: the forced empty-list layer stays visible and scanning
        // stays hidden.
        assertTrue(activity.shown(R.id.wifi_empty_list_layer))
        assertFalse(activity.shown(R.id.wifi_scanning_layer))
    }

    @Test
    fun dynamicsSettlesAtTheTargetAndCapsItsTimeStep() {
        val late = Dynamics(70f, 1f).apply { setTargetPosition(100f, 0) }
        val spring = Dynamics(70f, 1f).apply { setTargetPosition(100f, 0) }
        // Both springs start from the same state, so equal positions after steps of 1000 ms and 50
        // ms show that no step counts for more than 50 ms.
        late.update(1000)
        spring.update(50)
        assertEquals(spring.position, late.position)

        var now = 50L
        // Steps 20 ms at a time, stopping at rest or after ten simulated seconds so the loop
        // always ends.
        while (!spring.isAtRest && now < 10_000) {
            now += 20
            spring.update(now)
        }
        assertTrue(spring.isAtRest)
        assertEquals(100f, spring.position, 0.01f)
    }

    @Test
    fun gaugeClampsItsValueToZeroToMax() {
        val gauge = GaugeView(app)
        // -5 is raised to 0 and 150 lowered to 100, while 42.5 inside the range is kept.
        assertEquals(listOf(0f, 42.5f, 100f), listOf(-5f, 42.5f, 150f).map { gauge.value = it; gauge.value })
    }

    @Test
    fun signalAndRepeaterBandsChangeAtTheirEdges() {
        val activity = launch().get()
        val signal = activity.page(0)
        // The signal bands by level are 0 out of range, 1 to 25 weak, 26 to 50 limited, and 51 up
        // good. The dBm pairs sit on each side of every edge: -94 gives 1, -80 gives 25, -79 gives
        // 26, -65 gives 50 and -64 gives 51.
        val signalTexts = listOf(-95, -94, -80, -79, -65, -64, -35).map {
            signal.conn = at(it)
            signal.shownText(R.id.wifi_info_label) to signal.view!!.findViewById<Button>(R.id.wifi_info_link).text.toString()
        }
        assertEquals(listOf(
            R.string.wifi_info_label_out_of_range to R.string.wifi_info_link_weak,
            R.string.wifi_info_label_weak to R.string.wifi_info_link_weak,
            R.string.wifi_info_label_weak to R.string.wifi_info_link_weak,
            R.string.wifi_info_label_limited to R.string.wifi_info_link_limited,
            R.string.wifi_info_label_limited to R.string.wifi_info_link_limited,
            R.string.wifi_info_label_good to R.string.wifi_info_link_good,
            R.string.wifi_info_label_good to R.string.wifi_info_link_good,
        ).map { activity.getString(it.first) to activity.getString(it.second) }, signalTexts)

        // The repeater page is made current before its fragment is read.
        activity.selectTab(1)
        val repeater = activity.page(1)
        // Pairs straddle the repeater band: -75 gives 33 and -74 gives 35, -62 gives 55 and -61
        // gives 56. Only inside the band is the link visible.
        val repeaterTexts = listOf(-95, -75, -74, -62, -61, -35).map {
            repeater.conn = at(it)
            repeater.shownText(R.id.wifi_info_label) to repeater.view!!.findViewById<Button>(R.id.wifi_info_link).visibility
        }
        assertEquals(listOf(
            R.string.wifi_repeater_label_weak to View.GONE,
            R.string.wifi_repeater_label_weak to View.GONE,
            R.string.wifi_repeater_label_limited to View.VISIBLE,
            R.string.wifi_repeater_label_limited to View.VISIBLE,
            R.string.wifi_repeater_label_good to View.GONE,
            R.string.wifi_repeater_label_good to View.GONE,
        ).map { activity.getString(it.first) to it.second }, repeaterTexts)
    }
}
