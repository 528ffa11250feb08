/*
 * Shows the signal page: it inflates its layout, and when the base fragment reports a signal level
 * it fills the label, description and help link with texts for a weak, limited or good range.
 * Tapping the link opens that range's help URL in a browser.
 */
package de.cyrazo.wifirepeater.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.cyrazo.wifirepeater.R

class SignalPageFragment : BaseWifiFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        state: Bundle?
    ): View {
        // attachToRoot is false, so the returned view is not added to the container here.
        return inflater.inflate(R.layout.signal_page_fragment, container, false)
    }

    /**
     * Levels outside 0..100 match no branch, so the views keep their previous texts and listener.
     * Level 0 gets the out-of-range label but otherwise shares the weak texts.
     */
    override fun updateTextInfo(level: Int) {
        when {
            (level in 0..25) -> {
                wifiInfoLabel.setText(
                    if (level == 0) getText(R.string.wifi_info_label_out_of_range) else getText(
                        R.string.wifi_info_label_weak
                    ))
                wifiInfoDescription.setText(getText(R.string.wifi_info_description_weak))
                wifiInfoLink.text = getString(R.string.wifi_info_link_weak)
                // Each update replaces the previous listener, so the link opens the URL for the
                // latest range.
                wifiInfoLink.setOnClickListener {
                    browserIntent(getString(R.string.wifi_info_help_url_bad))
                }
            }

            (level in 26..50) -> {
                wifiInfoLabel.setText(getText(R.string.wifi_info_label_limited))
                wifiInfoDescription.setText(getText(R.string.wifi_info_description_limited))
                wifiInfoLink.text = getString(R.string.wifi_info_link_limited)
                wifiInfoLink.setOnClickListener {
                    browserIntent(getString(R.string.wifi_info_help_url_limited))
                }
            }

            (level in 51..100) -> {
                wifiInfoLabel.setText(getText(R.string.wifi_info_label_good))
                wifiInfoDescription.setText(getText(R.string.wifi_info_description_good))
                wifiInfoLink.text = getString(R.string.wifi_info_link_good)
                wifiInfoLink.setOnClickListener {
                    browserIntent(getString(R.string.wifi_info_help_url_good))
                }
            }
        }
    }

    private fun browserIntent(url: String) {
        val browserIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Throws ActivityNotFoundException when no installed app handles ACTION_VIEW for the URL.
        startActivity(browserIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
