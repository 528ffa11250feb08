/*
 * Shows one Wi-Fi connection picked from a spinner as a gauge value plus subclass-supplied text.
 * Picking an item assigns conn, whose setter redraws only while the fragment is resumed and
 * visible, and setUserVisibleHint redraws when the page becomes visible. updateConnections refills
 * the spinner, keeps the current connection listed (marked out of range if it is absent) and
 * auto-selects the first entry when none is chosen. The chosen connection is saved in the
 * instance-state bundle and, on recreation, the list is reloaded from MainActivity. Subclasses
 * supply updateTextInfo and may extend updateView.
 */
package de.cyrazo.wifirepeater.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextSwitcher
import android.widget.TextView
import de.cyrazo.wifirepeater.R
import de.cyrazo.wifirepeater.core.WifiConnection
import de.cyrazo.wifirepeater.ui.view.GaugeView

abstract class BaseWifiFragment : Fragment() {

  /**
   * An id of "" means no connection is chosen yet; setUserVisibleHint and updateConnections test
   * for it.
   */
  var conn: WifiConnection = WifiConnection("", "", 0, false)
      set(value) {
        field = value
        // This guard keeps the setter from touching lateinit views before onViewCreated and from
        // redrawing pages the user cannot see.
        if (isResumed && userVisibleHint) {
          updateView(conn)
        }
      }

  /**
   * Creating the adapter needs an attached activity; its first use is in onViewCreated.
   */
  private val wifiConnectionAdapter by lazy(LazyThreadSafetyMode.NONE) { WifiConnectionAdapter(activity!!) }

  lateinit var wifiList: Spinner
  lateinit var wifiGauge: GaugeView
  lateinit var wifiInfoLabel: TextSwitcher
  lateinit var wifiInfoDescription: TextSwitcher
  lateinit var wifiInfoLink: Button

  companion object {
    val STATE_CONNECTION = "STATE_CONNECTION"
  }

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    setHasOptionsMenu(false)
  }

  override fun onViewCreated(view: View, state: Bundle?) {
    super.onViewCreated(view, state)

    wifiList = view.findViewById(R.id.wifi_list)
    wifiGauge = view.findViewById(R.id.wifi_gauge)
    wifiInfoLabel = view.findViewById(R.id.wifi_info_label)
    wifiInfoDescription = view.findViewById(R.id.wifi_info_description)
    wifiInfoLink = view.findViewById(R.id.wifi_info_link)

    wifiList.adapter = wifiConnectionAdapter

    wifiList.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onNothingSelected(parent: AdapterView<*>?) {}

      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Assigning through the setter redraws the gauge and text when this page is visible.
        conn = wifiConnectionAdapter.getItem(position)
      }
    }

    prepareTextSwitcher(wifiInfoLabel, R.layout.info_label_text_switcher_view)
    prepareTextSwitcher(wifiInfoDescription, R.layout.info_description_text_switcher_view)

    // Setup SwipeContainers
    val refresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
    refresh.setColorSchemeResources(R.color.primary, R.color.primary_dark)

    refresh.setOnRefreshListener {
      (activity as? MainActivity)?.refresh()
    }

    if (state != null && state.containsKey(STATE_CONNECTION)) {
      // conn is restored before updateConnections runs, so the saved connection is kept or
      // re-added as out of range instead of being replaced by the first list entry.
      conn = state.getParcelable(STATE_CONNECTION)
      (activity as? MainActivity)?.let { updateConnections(it.wifiConnections) }
    }
  }

  override fun onSaveInstanceState(state: Bundle) {
    super.onSaveInstanceState(state)
    state.apply {
      putParcelable(STATE_CONNECTION, conn)
    }
  }

  override fun setUserVisibleHint(visible: Boolean) {
    super.setUserVisibleHint(visible)
    // Without an attached activity there are no views to update.
    if (activity == null) return

    if (visible) {
      if (conn.id != "") updateView(conn)
    } else {
      (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }
  }

  /**
   * Called when this page is selected after prevFragment: it shows prevFragment's connection.
   */
  fun onSelected(prevFragment: BaseWifiFragment) {
    // The runnable is called directly, so it runs synchronously on the calling thread.
    PageSwitchRunnable(this, prevFragment).run()
  }

  /**
   * Looks up the adapter index of the first item whose id matches; if none matches, the selection
   * is left unchanged. A matching setSelection reaches conn through the item-selected listener.
   */
  fun switchConnection(connId: String) {
    (0 until wifiConnectionAdapter.count)
        .map { wifiConnectionAdapter.getItem(it) }
        .mapIndexed { index, c -> Pair(index, c) }
        .firstOrNull { t -> t.second.id == connId }?.let { wifiList.setSelection(it.first) }
  }

  fun updateConnections(connections: ArrayList<WifiConnection>) {
    if (conn.id != "") {
      var included = false
      for (c in connections) {
        if (conn.id == c.id) {
          included = true
          conn = c
          break
        }
      }
      // For example, with current id "A" and connections [B, C], a copy of A with OUT_OF_RANGE
      // strength is inserted, giving [A', B, C]. The caller's list is modified in place.
      if (!included) {
        conn = conn.copy(strength = WifiConnection.OUT_OF_RANGE)
        connections.add(0, conn)
      }
    }

    // wifiList is only initialised once the view exists, so it is skipped when view is null.
    if (view  != null) wifiList.visibility = if (connections.size == 0) View.GONE else View.VISIBLE

    wifiConnectionAdapter.apply {
      // Turning off auto-notify stops clear and addAll from each triggering a refresh; the single
      // notifyDataSetChanged call covers both.
      setNotifyOnChange(false)
      clear()
      addAll(connections)
      notifyDataSetChanged()
    }

    // switch on the first connection if there is no current connection
    if (conn.id == "" && connections.size > 0) {
      // Selection is deferred to a later message-loop pass, after the adapter update. Handler()
      // binds to the calling thread's Looper.
      Handler().post {
        switchConnection(connections[0].id)
      }
    }

    (view?.findViewById<View>(R.id.swipe_container) as? SwipeRefreshLayout)?.isRefreshing = false
  }

  private fun prepareTextSwitcher(ts: TextSwitcher, @LayoutRes layout: Int) {
    ts.setInAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in))
    ts.setOutAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out))

    // setFactory builds the switcher's two child views, so it is only called when the switcher has
    // none yet.
    if (ts.childCount == 0) {
      ts.setFactory {
        (activity!!.layoutInflater.inflate(layout, null) as TextView).apply {
          movementMethod = LinkMovementMethod.getInstance()
        }
      }
    }
  }

  protected open fun updateView(conn: WifiConnection) {
    wifiGauge.value = conn.level().toFloat()
    updateTextInfo(conn.level())
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  protected abstract fun updateTextInfo(level: Int)

  private inner class WifiConnectionAdapter(context: Context,
                                            @LayoutRes val layout: Int = R.layout.wifi_spinner_item,
                                            @LayoutRes dropDownLayout: Int = android.R.layout.simple_spinner_dropdown_item)
    : ArrayAdapter<WifiConnection>(context, layout) {

    init {
      setDropDownViewResource(dropDownLayout)
    }

    // Hashing the connection id keeps item ids stable across list refreshes.
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
      // Holder pattern implementation
      var view: View
      val holder: ViewHolder

      // A fresh row is inflated only when no recycled view is offered; recycled rows reuse the
      // holder stored in their tag.
      if (convertView == null) {
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(layout, parent, false)

        // Creates a ViewHolder and stores a reference to the name view
        holder = ViewHolder().apply {
          name = view.findViewById(android.R.id.text1)
        }

        view.tag = holder
      } else {
        view = convertView
        holder = view.tag as ViewHolder
      }

      holder.name.text = getItem(position).name
      return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
      // The default dropdown row is reused, with its text1 set to the connection name.
      val view = super.getDropDownView(position, convertView, parent)
      val c = getItem(position)
      (view.findViewById<View>(android.R.id.text1) as? TextView)?.text = c.name
      return view
    }

    inner class ViewHolder {
      lateinit var name: TextView
    }
  }
}
