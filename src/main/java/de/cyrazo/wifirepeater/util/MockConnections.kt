/*
 * Builds a fixed, hard-coded list of sixteen WifiConnection entries with string ids "1" through
 * "16", and the first entry is the only one flagged as current.
 */
package de.cyrazo.wifirepeater.util

import de.cyrazo.wifirepeater.core.WifiConnection

/**
 * Every call builds a new ArrayList with new entries, so a caller can add, remove or reorder items
 * without changing what later calls return.
 */
fun getMockConnections(): ArrayList<WifiConnection> {
    // Entries stay in id order, not sorted by strength; strength runs from -38 (id "10") to -98
    // (id "12"), and ids "4" and "16" both use -73.
    return arrayListOf(
            WifiConnection(id = "1", name = "cantanea", strength = -56, current = true),
            WifiConnection(id = "2", name = "cantanea-guest", strength = -61, current = false),
            WifiConnection(id = "3", name = "test 1", strength = -41, current = false),
            WifiConnection(id = "4", name = "test 2", strength = -73, current = false),
            WifiConnection(id = "5", name = "alpha", strength = -69, current = false),
            WifiConnection(id = "6", name = "beta", strength = -85, current = false),
            WifiConnection(id = "7", name = "gamma", strength = -75, current = false),
            WifiConnection(id = "8", name = "delta", strength = -58, current = false),
            WifiConnection(id = "9", name = "other", strength = -64, current = false),
            WifiConnection(id = "10", name = "misc", strength = -38, current = false),
            WifiConnection(id = "11", name = "lorem", strength = -81, current = false),
            WifiConnection(id = "12", name = "ipsum", strength = -98, current = false),
            WifiConnection(id = "13", name = "heap", strength = -53, current = false),
            WifiConnection(id = "14", name = "trash", strength = -62, current = false),
            WifiConnection(id = "15", name = "stuff", strength = -76, current = false),
            WifiConnection(id = "16", name = "cauldron", strength = -73, current = false)
    )
}
