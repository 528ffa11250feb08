/*
 * A property delegate that reacts to each new connection list. It hands the list to the selected
 * Wi-Fi fragment, then changes the activity's scanning and no-connections UI flags.
 */
package de.cyrazo.wifirepeater.ui

import de.cyrazo.wifirepeater.core.WifiConnection
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ConnectionListObserver(initialValue: ArrayList<WifiConnection>, val activity: MainActivity) :
    ObservableProperty<ArrayList<WifiConnection>>(initialValue) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: ArrayList<WifiConnection>,
        newValue: ArrayList<WifiConnection>
    ) {
        val selectedFragment = activity.getSelectedWifiFragment()
        // If no fragment is selected, the list update is skipped, but the flags below are still
        // changed.
        selectedFragment?.updateConnections(newValue)

        // An empty list ends scanning and sets NO_CONNECTIONS only while Wi-Fi is on; assigning an
        // empty list over an empty list runs this again.
        if (newValue.size == 0) {
            activity.updateUIState(activity.state and MainActivity.State.SCANNING.inv())

            if (activity.wifiEnabled) {
                activity.updateUIState(activity.state or MainActivity.State.NO_CONNECTIONS)
            }
        } else if (oldValue.size == 0) {
            // This is reached only when the list goes from empty to non-empty; a change between
            // two non-empty lists leaves the flags as they are.
            activity.updateUIState(activity.state and MainActivity.State.SCANNING.inv())

            if (activity.wifiEnabled) {
                activity.updateUIState(activity.state and MainActivity.State.NO_CONNECTIONS.inv())
            }
        }
    }
}
