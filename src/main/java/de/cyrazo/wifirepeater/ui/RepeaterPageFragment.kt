/*
 * Shows a Wi-Fi repeater page that turns a signal level into a weak, limited or good message and
 * vibrates when the connection's repeat signal flips. The base class drives it through
 * updateTextInfo and updateView. repeatState, its only state, is saved and restored so a recreated
 * page compares against the last seen value.
 */
package de.cyrazo.wifirepeater.ui

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import de.cyrazo.wifirepeater.R
import de.cyrazo.wifirepeater.core.WifiConnection

class RepeaterPageFragment : BaseWifiFragment() {
    /**
     * Last repeat value seen by updateView; it starts false, so a first update reporting true
     * vibrates.
     */
    var repeatState: Boolean = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        if (state != null) {
            if (state.containsKey(STATE_REPEAT)) {
                repeatState = state.getBoolean(STATE_REPEAT)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        return inflater.inflate(R.layout.repeater_page_fragment, container, false)
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)

        // The cast throws if the hosting activity is not a MainActivity.
        wifiInfoLink.setOnClickListener {
            (activity as MainActivity).showStrengthFor(conn.id)
        }
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)

        state.putBoolean(STATE_REPEAT, repeatState)
    }

    // Keeps the screen on while this page is shown
    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)

        // Before attachment there is no window, so the flag is left unchanged.
        if (activity != null) {
            if (visible) {
                activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun updateTextInfo(level: Int) {
        // Levels outside 0..100 match no branch and leave the texts as they were; for example, 35
        // falls in the limited band, the only band that shows the link.
        if (level in 0..34) {
            wifiInfoLabel.setText(getText(R.string.wifi_repeater_label_weak))
            wifiInfoDescription.setText(getText(R.string.wifi_repeater_description_weak))
            wifiInfoLink.visibility = View.GONE
        } else if (level in 35..55) {
            wifiInfoLabel.setText(getText(R.string.wifi_repeater_label_limited))
            wifiInfoDescription.setText(getText(R.string.wifi_repeater_description_limited))
            wifiInfoLink.visibility = View.VISIBLE
        } else if (level in 56..100) {
            wifiInfoLabel.setText(getText(R.string.wifi_repeater_label_good))
            wifiInfoDescription.setText(getText(R.string.wifi_repeater_description_good))
            wifiInfoLink.visibility = View.GONE
        }
    }

    override fun updateView(conn: WifiConnection) {
        super.updateView(conn)

        val repeat = conn.repeatSignal()
        // Vibrate with a distinct pattern whenever the repeat state changes
        if (repeatState != repeat ) {
            val v = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // The old state picks the pattern: true to false plays the two-pulse pattern, and
            // false to true plays the longer one. The leading 0 starts at once, and -1 plays it
            // once.
            val pattern = if (repeatState) {
                longArrayOf(0, 400, 300, 500)
            } else {
                longArrayOf(0, 200, 200, 100, 100, 100, 100, 500)
            }
            v.vibrate(pattern, -1)
        }
        // This is stored after the check so the next call compares against this value.
        repeatState = repeat
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        val STATE_REPEAT = "STATE_REPEAT"
    }
}
