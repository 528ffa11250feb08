/*
 * When run, switches the current fragment to the previous fragment's connection id; does nothing
 * without a current fragment.
 */
package de.cyrazo.wifirepeater.ui

internal class PageSwitchRunnable(
    private val currentFragment: BaseWifiFragment?,
    private val prevFragment: BaseWifiFragment
) : Runnable {
    override fun run() {
        currentFragment?.switchConnection(prevFragment.conn.id)

    }

}
