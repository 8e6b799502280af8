package koeln.becker.nomla.app

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import androidx.recyclerview.widget.LinearLayoutManager
import koeln.becker.nomla.R
import koeln.becker.nomla.Settings
import koeln.becker.nomla.databinding.ActivityMainBinding
import koeln.becker.nomla.mumble.session.SessionState
import koeln.becker.nomla.servers.PublicServerListFragment
import koeln.becker.nomla.servers.ServerInfoFragment
import koeln.becker.nomla.servers.ServerListFragment
import koeln.becker.nomla.servers.TokensFragment
import koeln.becker.nomla.session.PushToTalk
import koeln.becker.nomla.session.SessionManager
import koeln.becker.nomla.session.getServerName
import koeln.becker.nomla.ui.showAppMessages
import koeln.becker.nomla.ui.showNewsOnUpdate
import koeln.becker.nomla.util.whileStarted

/**
 * The launcher activity: the drawer leads to the server lists, the channel screen, the connected
 * server's information and access tokens, the settings and the debug pages, shown in the content
 * frame; the toolbar disconnects. It shows the [ConnectionBanner], the app messages, the guided
 * connect ([ConnectFlow]) and the news after an update, and tells the [SessionManager] while it
 * is visible. The push-to-talk key of the settings talks through [PushToTalk].
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val sessions by lazy { SessionManager.get(this) }
    private val drawer = DrawerAdapter()
    private val settings by lazy { Settings.getInstance(this) }
    private val pushToTalk by lazy { PushToTalk(settings, sessions) }

    /** Whether the session was connected when last seen; a connect seen after that opens the channel screen. */
    private var connected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        val toggle = ActionBarDrawerToggle(this, binding.drawerLayout, binding.toolbar, R.string.drawer_open, R.string.drawer_close)
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.leftDrawer.layoutManager = LinearLayoutManager(this)
        binding.leftDrawer.adapter = drawer

        ConnectionBanner(this, binding.connectionBanner, Settings.getInstance(this), sessions)
        showAppMessages()
        connected = savedInstanceState?.getBoolean(STATE_CONNECTED) ?: false
        if (savedInstanceState == null) {
            supportFragmentManager.commit { add(ConnectFlow(), ConnectFlow.TAG) }
            show(if (intent.action == ACTION_OPEN_CHANNELS) CHANNEL_FRAGMENT else FAVOURITES)
            showNewsOnUpdate()
        }
        whileStarted { sessions.state.collect(::onState) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == ACTION_OPEN_CHANNELS) show(CHANNEL_FRAGMENT)
    }

    override fun onStart() {
        super.onStart()
        sessions.appVisible.value = true
    }

    override fun onStop() {
        sessions.appVisible.value = false
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_CONNECTED, connected)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val key = settings.pushToTalkKey
        if (key == KeyEvent.KEYCODE_UNKNOWN || event.keyCode != key) return super.dispatchKeyEvent(event)
        when (event.action) {
            // A held key repeats its key down, which would turn a toggle on and off.
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) pushToTalk.onKeyDown()
            KeyEvent.ACTION_UP -> pushToTalk.onKeyUp()
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.nomla, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_disconnect).isVisible = sessions.isActive
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_disconnect -> {
            sessions.disconnect()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** Shows the fragment of class [page] in the content frame and closes the drawer. */
    fun show(page: String) {
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, page)
        supportFragmentManager.commit { replace(R.id.content_frame, fragment) }
        binding.drawerLayout.closeDrawers()
    }

    private fun onState(state: SessionState) {
        val now = state == SessionState.Connected
        if (now && !connected) show(CHANNEL_FRAGMENT)
        // The channel screen has nothing to show once the session ended.
        if (state is SessionState.Disconnected && connected) show(FAVOURITES)
        connected = now
        drawer.rows = drawerRows()
        invalidateOptionsMenu()
    }

    private fun drawerRows(): List<DrawerRow> = buildList {
        val session = sessions.connected
        add(DrawerRow.Logo)
        add(DrawerRow.Header(session?.getServerName() ?: getString(R.string.drawer_not_connected)))
        if (session != null) add(DrawerRow.Item(R.string.drawer_server, R.drawable.ic_action_channels) { show(CHANNEL_FRAGMENT) })
        if (session != null) add(DrawerRow.Item(R.string.information, R.drawable.ic_action_info_dark) { show(SERVER_INFO) })
        // Access tokens are stored for a saved server only.
        if ((session?.targetServer?.id ?: -1) >= 0) add(DrawerRow.Item(R.string.drawer_tokens, 0) { show(TOKENS) })
        add(DrawerRow.Header(getString(R.string.drawer_header_servers)))
        add(DrawerRow.Item(R.string.drawer_favorites, R.drawable.ic_action_favourite_on) { show(FAVOURITES) })
        add(DrawerRow.Item(R.string.drawer_public, R.drawable.ic_server_light) { show(PUBLIC_SERVERS) })
        add(DrawerRow.Item(R.string.action_settings, R.drawable.ic_action_settings) {
            startActivity(Intent().setClassName(this@MainActivity, SETTINGS_ACTIVITY))
        })
        if (Settings.getInstance(this@MainActivity).isDebugFeaturesEnabled) {
            add(DrawerRow.Item(R.string.debug_tab_live, 0) { show(DEBUG_LIVE) })
            add(DrawerRow.Item(R.string.debug_tab_record, 0) { show(DEBUG_RECORD) })
        }
    }

    companion object {
        /** Opens the activity at the channel screen (the connection notification's tap). */
        const val ACTION_OPEN_CHANNELS = "koeln.becker.nomla.action.OPEN_CHANNELS"

        val FAVOURITES: String = ServerListFragment::class.java.name
        val PUBLIC_SERVERS: String = PublicServerListFragment::class.java.name
        val SERVER_INFO: String = ServerInfoFragment::class.java.name
        val TOKENS: String = TokensFragment::class.java.name

        /** Reached by name: the channel screen, the settings and the debug pages are built apart from this activity. */
        const val CHANNEL_FRAGMENT = "koeln.becker.nomla.channel.ChannelFragment"
        const val SETTINGS_ACTIVITY = "koeln.becker.nomla.preference.SettingsActivity"
        const val DEBUG_LIVE = "koeln.becker.nomla.diagnostics.DiagnosticsLiveFragment"
        const val DEBUG_RECORD = "koeln.becker.nomla.diagnostics.DiagnosticsRecordFragment"

        private const val STATE_CONNECTED = "connected"
    }
}
