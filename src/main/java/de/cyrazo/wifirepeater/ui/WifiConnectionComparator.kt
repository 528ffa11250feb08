/*
 * Puts the current connection first and sorts the rest by descending strength.
 */
package de.cyrazo.wifirepeater.ui

import de.cyrazo.wifirepeater.core.WifiConnection

class WifiConnectionComparator : Comparator<WifiConnection> {
    override fun compare(c1: WifiConnection, c2: WifiConnection): Int {
        if (c1.current) {
            return -1
        } else if (c2.current) {
            return 1
        }
        // For example, strengths 40 and 70 give 70 − 40 = 30, so 70 sorts first.
        return c2.strength - c1.strength
    }

}
