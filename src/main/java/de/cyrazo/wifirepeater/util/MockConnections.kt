package de.cyrazo.wifirepeater.util

import de.cyrazo.wifirepeater.core.WifiConnection

/**
 * Fixed sample list of 16 networks. Only the first entry is marked connected, and ids "1" to "16"
 * are unique strings. Signals range from -38 to -98 in no set order, and ids "4" and "16" both
 * have -73.
 */
fun getMockConnections(): ArrayList<WifiConnection> {
    // arrayListOf builds a new mutable list on each call, so sorting or removing entries does not
    // affect later calls.
    return arrayListOf(
            WifiConnection(id = "1", name = "cantanea", signal = -56, connected = true),
            WifiConnection(id = "2", name = "cantanea-guest", signal = -61, connected = false),
            WifiConnection(id = "3", name = "test 1", signal = -41, connected = false),
            WifiConnection(id = "4", name = "test 2", signal = -73, connected = false),
            WifiConnection(id = "5", name = "alpha", signal = -69, connected = false),
            WifiConnection(id = "6", name = "beta", signal = -85, connected = false),
            WifiConnection(id = "7", name = "gamma", signal = -75, connected = false),
            WifiConnection(id = "8", name = "delta", signal = -58, connected = false),
            WifiConnection(id = "9", name = "other", signal = -64, connected = false),
            WifiConnection(id = "10", name = "misc", signal = -38, connected = false),
            WifiConnection(id = "11", name = "lorem", signal = -81, connected = false),
            WifiConnection(id = "12", name = "ipsum", signal = -98, connected = false),
            WifiConnection(id = "13", name = "heap", signal = -53, connected = false),
            WifiConnection(id = "14", name = "trash", signal = -62, connected = false),
            WifiConnection(id = "15", name = "stuff", signal = -76, connected = false),
            WifiConnection(id = "16", name = "cauldron", signal = -73, connected = false)
    )
}
