/*
 * A fragment that builds an info page. It fills the version label by formatting the app's
 * versionName into a string resource. It also wires a button that opens a URL from the resources
 * in a browser through an ACTION_VIEW intent. The other lifecycle overrides only call super.
 */
package de.cyrazo.wifirepeater.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import de.cyrazo.wifirepeater.R

class InfoPageFragment : Fragment() {

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With attachToRoot false, the container only supplies layout params; the fragment manager
        // adds the view itself.
        val view = inflater.inflate(R.layout.info_page_fragment, container, false)
        val version = view.findViewById(R.id.info_version) as TextView
        try {
            // This needs the fragment to be attached, because activity!! throws otherwise. If the
            // package lookup fails, the error is logged and the label keeps its layout text.
            version.text = String.format(
                getString(R.string.info_version),
                activity!!.packageManager.getPackageInfo(
                    activity!!.packageName,
                    0
                ).versionName
            )
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("wifirepeater", "Error getting the app version", e)
        }

        val link: Button = view.findViewById(R.id.info_link)
        // The URI is parsed once, when the view is built, and reused on every click.
        val uri = Uri.parse(getString(R.string.info_page_url))
        link.setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, uri)
            startActivity(browserIntent)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
