/*
 * Each test starts from the same launch: location granted, three networks at fixed strengths, and
 * 100 ms of looper time. Tests then select networks or tabs through the Device helpers. They check
 * the gauge value, the band texts, the intents opened by links and the vibration patterns. They
 * also check the keep-screen-on flag, that the selected network is shared between the signal and
 * repeater pages, the info tab, and the text the gauge draws.
 */
package de.cyrazo.wifirepeater.ui

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import de.cyrazo.wifirepeater.R
import de.cyrazo.wifirepeater.ui.view.GaugeView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabsTest {

    /**
     * Set freshly by launchWithNetworks before every test.
     */
    private lateinit var activity: MainActivity

    @Before
    fun launchWithNetworks() {
        grantLocation()
        // Levels: home 75 (good), hall 45 (limited, a repeater spot), attic 25 (weak).
        radioFinds(network("home", "b1", -50), network("hall", "b2", -68), network("attic", "b3", -80))
        activity = launch().get()
        idle(100)
    }

    /**
     * Takes the next started activity's intent from the shadow's queue, so each call sees one
     * intent, and returns its action and data as a pair.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity.let { it.action to it.data }

    /**
     * Infix `and` binds tighter than `!=`, so the mask is applied first and then compared with
     * zero.
     */
    private fun keepsScreenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun signalTabShowsTheSelectedNetworksBandAndItsHelpLink() {
        val signal = activity.page(0)
        signal.select("hall")

        // Hall at -68 dBm: (-68 + 95) * 100 / 60 = 45, inside the limited band.
        assertEquals(45f, signal.view!!.findViewById<GaugeView>(R.id.wifi_gauge).value)
        assertEquals(activity.getString(R.string.wifi_info_label_limited), signal.shownText(R.id.wifi_info_label))
        assertEquals(activity.getString(R.string.wifi_info_description_limited), signal.shownText(R.id.wifi_info_description))
        val link = signal.view!!.findViewById<Button>(R.id.wifi_info_link)
        assertEquals(activity.getString(R.string.wifi_info_link_limited), link.text.toString())
        link.performClick()
        assertEquals(Intent.ACTION_VIEW to Uri.parse(activity.getString(R.string.wifi_info_help_url_limited)), opened())
    }

    @Test
    fun repeaterTabVibratesOnTheRepeaterSpotAndLinksToTheSignalTab() {
        // Held once; pattern always shows the latest vibration, so each check sees the one set off
        // by the selection just made.
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        activity.selectTab(1)
        val repeater = activity.page(1)
        assertTrue(keepsScreenOn())
        // With no connected network, home at -50 is first in the list and good at level 75.
        assertEquals(activity.getString(R.string.wifi_repeater_label_good), repeater.shownText(R.id.wifi_info_label))

        repeater.select("hall")
        assertArrayEquals(longArrayOf(0, 200, 200, 100, 100, 100, 100, 500), vibrator.pattern)
        assertEquals(activity.getString(R.string.wifi_repeater_label_limited), repeater.shownText(R.id.wifi_info_label))
        val link = repeater.view!!.findViewById<Button>(R.id.wifi_info_link)
        assertEquals(View.VISIBLE, link.visibility)

        repeater.select("attic")
        // Moving out of the band to attic gives a different pattern and hides the link again.
        assertArrayEquals(longArrayOf(0, 400, 300, 500), vibrator.pattern)
        assertEquals(View.GONE, link.visibility)

        repeater.select("hall")
        // The link switches to the signal tab with the same network selected and drops the
        // keep-screen-on flag set by the repeater tab.
        link.performClick()
        idle(100)
        assertEquals(0, activity.selectedTab)
        assertEquals("hall", activity.page(0).conn.name)
        assertTrue(!keepsScreenOn())
    }

    @Test
    fun switchingBetweenSignalAndRepeaterKeepsTheSelectedNetwork() {
        // The selection on one page carries over to the other page in both directions.
        activity.page(0).select("attic")
        activity.selectTab(1)
        assertEquals("attic", activity.page(1).conn.name)

        activity.page(1).select("hall")
        activity.selectTab(0)
        assertEquals("hall", activity.page(0).conn.name)
    }

    @Test
    fun infoTabShowsTheVersionAndOpensTheInfoPage() {
        activity.selectTab(2)
        // The expected version is read from the package manager rather than written into the test.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals(activity.getString(R.string.info_version, version), activity.findViewById<TextView>(R.id.info_version).text.toString())
        activity.findViewById<Button>(R.id.info_link).performClick()
        assertEquals(Intent.ACTION_VIEW to Uri.parse(activity.getString(R.string.info_page_url)), opened())
    }

    @Test
    fun gaugeAnimatesItsNeedleToTheValueAndDrawsScaleCaptionAndReading() {
        activity.selectTab(1)
        val gauge = activity.page(1).view!!.findViewById<GaugeView>(R.id.wifi_gauge)
        gauge.value = 75f
        // Three seconds of looper time let the needle animation settle on 75.
        idle(3000)
        assertTrue(gauge.dynamicsValue.isAtRest)

        val texts = mutableListOf<String>()
        // The canvas records only text drawn on paths; other drawing goes to the base Canvas
        // unrecorded.
        gauge.draw(object : Canvas() {
            override fun drawTextOnPath(text: String, path: Path, hOffset: Float, vOffset: Float, paint: Paint) {
                texts += text
            }
        })
        // Eleven scale labels 0, 10 and so on to 100, expected before the caption and the reading
        // "75".
        val legend = (0..100 step 10).map { it.toString() }
        assertEquals(legend + activity.getString(R.string.repeater_position_legend) + "75", texts)
    }
}
