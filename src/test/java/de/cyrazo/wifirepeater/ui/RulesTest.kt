package de.cyrazo.wifirepeater.ui

import android.os.Parcel
import de.cyrazo.wifirepeater.core.WifiConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private fun at(dbm: Int) = WifiConnection("id", "name", dbm)

    @Test
    fun levelMapsMinus95ToMinus35OntoZeroTo100AndRepeaterBandIs35To55() {
        assertEquals(listOf(0, 0, 1, 35, 55, 98, 100, 100),
            listOf(-96, -95, -94, -74, -62, -36, -35, -20).map { at(it).level() })
        assertEquals(listOf(false, true, true, false),
            listOf(-75, -74, -62, -61).map { at(it).repeatSignal() })
    }

    @Test
    fun connectionSurvivesAParcel() {
        val conn = WifiConnection("b1", "home", -60, current = true, active = true)
        val parcel = Parcel.obtain()
        conn.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(conn, WifiConnection.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun comparatorPutsTheConnectedNetworkFirstThenTheStrongest() {
        val connected = WifiConnection("c", "c", -90, current = true)
        val sorted = listOf(at(-80), connected, at(-40), at(-60)).sortedWith(WifiConnectionComparator())
        assertEquals(listOf(-90, -40, -60, -80), sorted.map { it.strength })
    }

    @Test
    fun connectionListObserverSetsTheLayerBits() {
        val activity = launch().get()
        val noConnections = MainActivity.State.NO_CONNECTIONS
        activity.wifiEnabled = false
        activity.wifiConnections = arrayListOf()
        assertEquals(0, activity.state and (MainActivity.State.SCANNING or noConnections))

        activity.wifiEnabled = true
        activity.wifiConnections = arrayListOf()
        assertEquals(noConnections, activity.state and noConnections)
        activity.wifiConnections = arrayListOf(at(-60))
        assertEquals(0, activity.state and noConnections)

        // A later non-empty list leaves the bits as they are.
        activity.updateUIState(activity.state or noConnections)
        activity.wifiConnections = arrayListOf(at(-50))
        assertTrue(activity.shown(de.cyrazo.wifirepeater.R.id.wifi_empty_list_layer))
        assertFalse(activity.shown(de.cyrazo.wifirepeater.R.id.wifi_scanning_layer))
    }
}
