/*
 * Android screen that scans nearby wifi networks, keeps the latest list and shows it in a
 * three-page tabbed pager. Overlay layers for scanning, wifi off, missing permission and an empty
 * list are driven by the bitmask in state. Scanning runs as a loop: wifiUpdateRunnable starts a
 * scan, the scan-results broadcast reaches wifiReceiver, which checks location permission and
 * calls processWifiScan. processWifiScan assigns the sorted list to wifiConnections and posts the
 * runnable again. onCreate sets up views and receivers before the first scan, and onDestroy
 * unregisters the receivers and removes pending scans.
 */
package de.cyrazo.wifirepeater.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import de.cyrazo.wifirepeater.R
import de.cyrazo.wifirepeater.core.WifiConnection
import de.cyrazo.wifirepeater.util.getMockConnections

import java.lang.ref.WeakReference

import kotlin.properties.Delegates

/**
 * Main activity of the application. Shows fragments for different sub activities.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Bitmask of State flags, changed with "or" to set and "and inv()" to clear; for example
     * SCANNING or NO_WIFI is 2 or 4 = 6.
     */
    var state = 0
    /**
     * Set only after the layer views are assigned in onCreate; updateUIState checks it because
     * reading a Delegates.notNull view before assignment throws IllegalStateException.
     */
    var created = false
    /**
     * wifiStateReceiver ignores broadcasts unless this is true, so wifi changes while paused are
     * not handled.
     */
    var resumed = false
    /**
     * Set by the permission result; while true, onCreate skips its first scan.
     */
    var locationPermissionDenied = false

    /**
     * Looked up on first use, without synchronization.
     */
    val wifiManager:WifiManager by lazy(LazyThreadSafetyMode.NONE) { getSystemService(Context.WIFI_SERVICE) as WifiManager }

    /**
     * On scan results without coarse location: clears SCANNING, then shows the NO_PERMISSION layer
     * if a rationale is due, or else asks for the permission, whose answer arrives in
     * onRequestPermissionsResult.
     */
    val wifiReceiver = object: BroadcastReceiver() {
        override fun onReceive(context:Context, intent:Intent) {
            val action = intent.getAction()
            if(action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                if(ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    updateUIState(state and State.SCANNING.inv())
                    if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        updateUIState(state or State.NO_PERMISSION)
                    }
                    else {
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSIONS_REQUEST_COARSE_LOCATION)
                    }
                }
                else {
                    processWifiScan()
                }
            }
        }
    }

    /**
     * Last known wifi state, written by onCreate and onWifiStateEnabled.
     */
    var wifiEnabled = false
    /**
     * Lets onDestroy unregister wifiStateReceiver only when onCreate registered it; unregistering
     * a receiver that was never registered throws IllegalArgumentException.
     */
    var wifiStateReceiverRegistered = false

    /**
     * Maps each wifi state broadcast to onWifiStateEnabled; on an emulator every broadcast counts
     * as enabled.
     */
    var wifiStateReceiver = object: BroadcastReceiver() {
        override fun onReceive(context:Context, intent:Intent) {
            val action = intent.getAction()
            if(resumed && action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
                if(isEmulator) {
                    onWifiStateEnabled(true)
                }
                else {
                    // A missing extra gives WIFI_STATE_UNKNOWN, which falls to the else branch and
                    // counts as disabled, as do DISABLING and DISABLED.
                    val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                    when(state) {
                        WifiManager.WIFI_STATE_ENABLED,
                        WifiManager.WIFI_STATE_ENABLING -> onWifiStateEnabled(true)

                        else            -> onWifiStateEnabled(false)
                    }
                }
            }
        }
    }

    /**
     * Connection information will get fed in here. All latest data should be available
     * through this property, no matter when storage will actually be filled.
     */
    var wifiConnections:ArrayList<WifiConnection> by ConnectionListObserver(arrayListOf(), this)

    /**
     * Created with the activity, so it posts to the looper of the thread that constructed it.
     */
    val wifiUpdateHandler = Handler()
    /**
     * Only starts a scan; results come back through wifiReceiver, and processWifiScan posts this
     * again.
     */
    val wifiUpdateRunnable = object: Runnable {
        override fun run() {
            wifiManager.startScan()
        }
    }

    /**
     * Checks Build fields against known emulator values; when true, real wifi state is bypassed
     * and mock connections are used.
     */
    val isEmulator: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        return@lazy Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || ("generic" == Build.BRAND && Build.DEVICE.startsWith("generic"))
            || "google_sdk" == Build.PRODUCT
    }

    /**
     * Page index last selected in the pager: 0 signal, 1 repeater, 2 info, following getItem.
     */
    var selectedTab = 0

    /**
     * Overlay layers, assigned in onCreate; reading one earlier throws.
     */
    var wifiScanning:View by Delegates.notNull()
    var wifiEmpty:View by Delegates.notNull()
    var wifiPermission:View by Delegates.notNull()
    var wifiEnable:View by Delegates.notNull()

    val wifiEnableSwitch: SwitchCompat by lazy(LazyThreadSafetyMode.NONE) {
        findViewById(R.id.wifi_enable_switch) as SwitchCompat
    }

    protected override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.main_activity)

        // Find the toolbar view inside the activity layout
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        setSupportActionBar(toolbar)
        // remove title
        getSupportActionBar()!!.setDisplayShowTitleEnabled(false)

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        val viewPager = findViewById(R.id.viewpager) as ViewPager
        // Inner adapter, so it can call the activity's getString for titles.
        viewPager.setAdapter(SampleFragmentPagerAdapter(getSupportFragmentManager(), this))

        // Give the TabLayout the ViewPager
        val tabLayout = findViewById(R.id.sliding_tabs) as TabLayout
        tabLayout.setupWithViewPager(viewPager)

        wifiScanning = findViewById(R.id.wifi_scanning_layer)
        wifiEmpty = findViewById(R.id.wifi_empty_list_layer)
        wifiPermission = findViewById(R.id.wifi_no_permission_layer)
        wifiEnable = findViewById(R.id.wifi_enable_layer)

        // Only checking the switch acts: it turns wifi on and disables the switch until
        // onWifiStateEnabled(false) makes it usable again; on an emulator the enabled state is
        // applied at once.
        wifiEnableSwitch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton:CompoundButton, checked:Boolean) {
                if(checked) {
                    wifiManager.setWifiEnabled(true)
                    wifiEnableSwitch.setEnabled(false)

                    if(isEmulator) {
                        onWifiStateEnabled(true)
                    }
                }
            }
        })

        findViewById<View>(R.id.wifi_no_permission_button)?.let {
            it.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view:View?) {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSIONS_REQUEST_COARSE_LOCATION)
                }
            })
        }

        // Set after the layer views exist, so the updateUIState calls below update them.
        created = true

        // Fetch fragment when page is changed.
        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            public override fun onPageScrolled(position:Int, positionOffset:Float, positionOffsetPixels:Int) {
            }

            // Pushes the current list into the newly selected wifi page; when moving between tabs
            // 0 and 1, posts onSelected(oldPage) to the new page for a later pass of the message
            // loop. A page not yet instantiated is null and is skipped.
            public override fun onPageSelected(newTab:Int) {
                val oldTab = selectedTab
                val adapter = viewPager.getAdapter() as SampleFragmentPagerAdapter
                selectedTab = newTab

                val current = getSelectedWifiFragment()
                current?.updateConnections(wifiConnections)

                // Animate in/out between signal and monitor list if needed.
                if((oldTab == 0 || oldTab == 1) && (newTab == 0 || newTab == 1)) {
                    val oldPage = adapter.getRegisteredFragment(oldTab) as? BaseWifiFragment
                    val newPage = adapter.getRegisteredFragment(newTab) as? BaseWifiFragment

                    if(oldPage != null) {
                        Handler().post(object: Runnable {
                            override fun run() {
                                newPage?.onSelected(oldPage)
                            }
                        })
                    }
                }
            }

            public override fun onPageScrollStateChanged(state:Int) {
            }
        })

        // A restore reapplies the saved layer bits and list; a fresh start adds SCANNING so the
        // scanning layer shows until results arrive.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_LAYERS)) {
                updateUIState(savedInstanceState.getInt(STATE_LAYERS))
            }
            if(savedInstanceState.containsKey(STATE_CONNECTIONS)) {
                // A missing list becomes empty. The pager has registered no fragment yet, so the
                // assignment reaches no tab: each restored page takes the list in onViewCreated.
                wifiConnections = savedInstanceState.getParcelableArrayList(STATE_CONNECTIONS) ?: arrayListOf()
            }
        }
        else {
            updateUIState(state or State.SCANNING)
        }

        // Registered for the whole life of the activity and unregistered in onDestroy.
        registerReceiver(wifiReceiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))

        // When scanning works with wifi off, wifi state changes do not matter, so the state
        // receiver is left unregistered.
        if(!isWifiAlwaysScannable()) {
            // Follow wifi state changes when scanning depends on wifi being enabled.
            registerReceiver(wifiStateReceiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
            wifiStateReceiverRegistered = true
        }

        // Scans at once if scanning is possible and permission was not denied; otherwise shows the
        // NO_WIFI layer and empties the list.
        if(isWifiAlwaysScannable() || wifiManager.isWifiEnabled) {
            wifiEnabled = true
            if(!locationPermissionDenied) {
                wifiUpdateRunnable.run()
            }
        }
        else {
            onWifiStateEnabled(false)
        }
    }

    /**
     * Removes the queued scan before starting one, so a manual refresh does not leave an extra
     * scan pending.
     */
    fun refresh() {
        wifiUpdateHandler.removeCallbacks(wifiUpdateRunnable)
        wifiUpdateRunnable.run()
    }

    /**
     * Undoes onCreate's registrations and drops any queued scan so the loop stops with the
     * activity.
     */
    protected override fun onDestroy() {
        super.onDestroy()

        created = false
        unregisterReceiver(wifiReceiver)
        if(wifiStateReceiverRegistered) {
            unregisterReceiver(wifiStateReceiver)
        }
        wifiUpdateHandler.removeCallbacks(wifiUpdateRunnable)
    }

    /**
     * Saves the layer bits and the list under the keys that onCreate reads back.
     */
    protected override fun onSaveInstanceState(out:Bundle?) {
        super.onSaveInstanceState(out)

        out?.putInt(STATE_LAYERS, state)
        out?.putParcelableArrayList(STATE_CONNECTIONS, wifiConnections)
    }

    /**
     * Read by wifiStateReceiver to decide whether to act.
     */
    protected override fun onResume() {
        super.onResume()
        resumed = true
    }

    protected override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * A grant clears NO_PERMISSION and processes the results already waiting; a denial, including
     * an empty grantResults from an interrupted request, stops the loop by removing the queued
     * scan and shows NO_PERMISSION.
     */
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults:IntArray) {
        if(requestCode == PERMISSIONS_REQUEST_COARSE_LOCATION) {
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationPermissionDenied = false
                updateUIState(state and State.NO_PERMISSION.inv())
                processWifiScan()
            }
            else {
                locationPermissionDenied = true
                wifiUpdateHandler.removeCallbacks(wifiUpdateRunnable)
                updateUIState(state or State.NO_PERMISSION)
            }
        }
    }

    /**
     * Selects the signal page tab and gives it the id of the connection to show.
     */
    public fun showStrengthFor(connId:String) {
        (findViewById(R.id.sliding_tabs) as TabLayout).getTabAt(0)!!.select()

        // If page 0 has not been instantiated yet, no fragment is registered and the id is
        // dropped.
        val adapter = (findViewById(R.id.viewpager) as ViewPager).getAdapter() as SampleFragmentPagerAdapter
        val page = adapter.getRegisteredFragment(0) as? SignalPageFragment
        page?.switchConnection(connId)
    }

    /**
     * Always stores the bits; each layer is visible exactly when its bit is set. With state 6,
     * scanning and enable layers show, empty and permission layers hide. Before created, views are
     * left unchanged.
     */
    internal fun updateUIState(state:Int) {
        this.state = state

        if(created) {
            wifiEmpty.setVisibility(if((State.NO_CONNECTIONS and state) == State.NO_CONNECTIONS) View.VISIBLE else View.GONE)
            wifiScanning.setVisibility(if((State.SCANNING and state) == State.SCANNING) View.VISIBLE else View.GONE)
            wifiEnable.setVisibility(if((State.NO_WIFI and state) == State.NO_WIFI) View.VISIBLE else View.GONE)
            wifiPermission.setVisibility(if((State.NO_PERMISSION and state) == State.NO_PERMISSION) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Enabled clears NO_WIFI and, on an emulator, assigns mock connections after 2000 ms. Disabled
     * makes the switch usable and unchecked, sets NO_WIFI and empties the list; the
     * setChecked(false) call reaches the switch listener, which ignores unchecked changes.
     */
    private fun onWifiStateEnabled(enabled:Boolean) {
        wifiEnabled = enabled
        if(enabled) {
            updateUIState(state and State.NO_WIFI.inv())
            if(isEmulator) {
                Handler().postDelayed(object: Runnable {
                    public override fun run() {
                        wifiConnections = getMockConnections()
                    }
                }, 2000)
            }
        }
        else {
            wifiEnableSwitch.setEnabled(true)
            wifiEnableSwitch.setChecked(false)
            updateUIState(state or State.NO_WIFI)
            wifiConnections = arrayListOf()
        }
    }

    /**
     * Returns selected wifi fragment or null if none of them is selected.
     */
    internal fun getSelectedWifiFragment():BaseWifiFragment? {
        // Only tabs 0 and 1 can give a BaseWifiFragment; null also comes back when that page is
        // not registered or is of another type.
        return when(selectedTab) {
            0,
            1              -> ((findViewById(R.id.viewpager) as ViewPager).getAdapter() as SampleFragmentPagerAdapter)
                .getRegisteredFragment(selectedTab) as? BaseWifiFragment

            else           -> null
        }
    }

    /**
     * Reads the latest results and connection info, builds the list, then schedules the next scan.
     * The safe call on the connection info makes every network non-current when it is null.
     */
    private fun processWifiScan() {
        val scanResults = wifiManager.getScanResults()
        val current = wifiManager.getConnectionInfo()

        // Drops networks with an empty SSID and sorts the connected network first, then by level,
        // strongest first: -40 comes before -70. A network is marked current when its BSSID equals
        // the connected one.
        wifiConnections = ArrayList(scanResults.map { result ->
            WifiConnection(result.BSSID, result.SSID, result.level, result.BSSID == current?.getBSSID())
        }.filter { connection ->
            !TextUtils.isEmpty(connection.name)
        }.sortedWith(WifiConnectionComparator()))

        // Next scan starts UPDATE_INTERVAL ms later.
        wifiUpdateHandler.postDelayed(wifiUpdateRunnable, UPDATE_INTERVAL)
    }

    /**
     * isScanAlwaysAvailable exists from API 18 (JELLY_BEAN_MR2), so older devices return false
     * without calling it.
     */
    private fun isWifiAlwaysScannable():Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && wifiManager.isScanAlwaysAvailable
    }

    /**
     * Keeps weak references to live pages by position, so the activity can reach them without
     * keeping destroyed fragments alive.
     */
    public inner class SampleFragmentPagerAdapter(fm:FragmentManager, private val context:Context): FragmentPagerAdapter(fm) {
        private val fragments = SparseArray<WeakReference<Fragment>>()

        override fun getCount():Int = 3

        public override fun getItem(position:Int):Fragment {
            when(position) {
                0       -> return SignalPageFragment()
                1       -> return RepeaterPageFragment()
                // Positions outside 0 to 2 throw.
                2       -> return InfoPageFragment()
                else    -> throw Exception("Unknown page")
            }
        }

        /**
         * Any position other than 0 or 1 gets the info title.
         */
        public override fun getPageTitle(position:Int):CharSequence {
            when(position) {
                0       -> return getString(R.string.tab_label_signal)
                1       -> return getString(R.string.tab_label_repeater)
                else    -> return getString(R.string.tab_label_info)
            }
        }

        public override fun instantiateItem(container:ViewGroup, position:Int):Any {
            // The superclass may hand back a fragment restored by the FragmentManager instead of
            // calling getItem, so registering here records both new and restored pages.
            val fragment = super.instantiateItem(container, position) as Fragment
            fragments.put(position, WeakReference<Fragment>(fragment))

            return fragment
        }

        public override fun destroyItem(container:ViewGroup, position:Int, obj:Any) {
            // Dropped before the superclass detaches it, so lookups stop returning a page being
            // removed.
            fragments.remove(position)
            super.destroyItem(container, position, obj)
        }

        public fun getRegisteredFragment(position:Int):Fragment? {
            val ref = fragments.get(position)
            return ref?.get()
        }
    }

    /**
     * Each flag is a distinct bit: 2, 4, 8 and 16, so flags combine without clashing.
     */
    internal object State {
        val SCANNING = 1 shl 1
        val NO_WIFI = 1 shl 2
        val NO_CONNECTIONS = 1 shl 3
        val NO_PERMISSION = 1 shl 4
    }

    public companion object {
        /**
         * Delay in milliseconds between handling one scan and starting the next.
         */
        val UPDATE_INTERVAL = 50L

        /**
         * Bundle keys shared by onSaveInstanceState and onCreate.
         */
        val STATE_LAYERS = "STATE_LAYERS"
        val STATE_CONNECTIONS = "STATE_CONNECTIONS"

        /**
         * Request code matched in onRequestPermissionsResult.
         */
        val PERMISSIONS_REQUEST_COARSE_LOCATION = 1
    }
}
