/*
 * Lets the user manage the box from the phone. On creation the screen shows the battery hint and
 * then the Wi-Fi check, and only then joins the box's access point through TorvitroNetwork. It
 * builds a TorvitroClient bound to that network, runs DongleRegistrar and shows the outcome in the
 * status line. It then fills the settings list from the values the box reports. Each choice
 * dialog, checkbox, delay entry or reset goes through that client and then reloads the list. All
 * of these paths share net and client: onStop drops both, and onRestart connects again if a
 * connection attempt had been started.
 */
package com.torvitro.auto.device

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.torvitro.auto.R
import com.torvitro.auto.account.DongleRegistrar
import com.torvitro.auto.remote.CarSync

import kotlinx.coroutines.launch

/**
 * Device settings: connects to the box over its Wi-Fi, registers it to the account, and lists the
 * box's settings; a chosen value is saved to the box at once.
 */
class DeviceControlActivity : AppCompatActivity() {

    /**
     * Passed as the first argument of connectDongleAp in connect().
     */
    private val ssidPrefix = "Torvitro-"
    /**
     * Assigned in connect before joining is tried, so it is non-null even when joining failed;
     * onStop releases it and uses it to decide whether to reconnect.
     */
    private var net: TorvitroNetwork? = null
    /**
     * Null until joining succeeds and again after onStop; save and confirmReset do nothing while
     * it is null, and loadSettings returns early.
     */
    private var client: TorvitroClient? = null
    /** onStop released a connection, so the screen connects again when it comes back. */
    private var reconnect = false

    private lateinit var status: TextView
    private lateinit var settingsList: LinearLayout

    /** A box setting with options: its name on the box, label, description and value → label. */
    private class Choice(val key: String, val label: Int, val desc: Int?, val options: List<Pair<Int, Int>>)

    /**
     * Maps the box values 0, 36, 149 and 161 to option labels; for any other value the box
     * reports, optionLabel shows the raw number instead.
     */
    private val wifi = Choice("wifi", R.string.setting_wifi, R.string.desc_wifi, listOf(
        0 to R.string.opt_default, 36 to R.string.opt_ch36, 149 to R.string.opt_ch149, 161 to R.string.opt_ch161))
    /**
     * Shown under the advanced heading, after the Wi-Fi and delay rows; each one opens the same
     * choice dialog as the Wi-Fi row.
     */
    private val advanced = listOf(
        Choice("conn", R.string.setting_conn, null, listOf(
            1 to R.string.opt_mode1, 2 to R.string.opt_mode2, 3 to R.string.opt_mode3)),
        Choice("func", R.string.setting_func, null, listOf(
            0 to R.string.opt_aoa, 1 to R.string.opt_adb, 2 to R.string.opt_carplay, 3 to R.string.opt_hicar)),
    )
    /** On/off settings: name on the box, label, description. */
    private val toggles = listOf(
        Triple("aud", R.string.setting_aud, R.string.desc_aud),
        Triple("vid", R.string.setting_vid, R.string.desc_vid),
        Triple("gps", R.string.setting_gps, R.string.desc_gps),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_control)
        title = getString(R.string.device_control_title)
        status = findViewById(R.id.dcStatus)
        settingsList = findViewById(R.id.dcSettings)
        /**
         * The button exists at once, but confirmReset ignores taps until a client has been made.
         */
        findViewById<MaterialButton>(R.id.dcReset).setOnClickListener { confirmReset() }
        // Battery hint first, then Wi-Fi, as the diagnostic screen does.
        PowerGuide.ensureShown(this) {
            // connect runs only after both the battery hint and the Wi-Fi check have handed
            // control back.
            lifecycleScope.launch { WifiGuard.ensureWifiOn(this@DeviceControlActivity) { connect() } }
        }
    }

    private fun connect() {
        status.text = getString(R.string.dc_connecting)
        lifecycleScope.launch {
            val netw = TorvitroNetwork(applicationContext).also { net = it }
            val network = netw.connectDongleAp(ssidPrefix, "88888888", true)
            // When joining fails, no client is made and no settings are loaded; only the status
            // text changes.
            if (network == null) {
                status.text = getString(R.string.dc_connect_failed)
                return@launch
            }
            // Box calls from this client go over the joined network rather than the default route.
            val c = TorvitroClient(device = network).also { client = it }
            status.text = when (val r = DongleRegistrar(applicationContext).run(c)) {
                is DongleRegistrar.Result.Registered ->
                    getString(if (r.eligible) R.string.reg_registered_eligible else R.string.reg_registered)
                DongleRegistrar.Result.NotLoggedIn -> getString(R.string.reg_login_required)
                DongleRegistrar.Result.NotReachable -> getString(R.string.reg_not_reachable)
                DongleRegistrar.Result.NeedsFirmware -> getString(R.string.reg_needs_firmware)
                is DongleRegistrar.Result.Error -> getString(R.string.reg_error, r.detail)
            }
            // Runs whatever the registration outcome was, including NotLoggedIn, since only client
            // access is needed for the settings.
            loadSettings()
        }
    }

    private suspend fun loadSettings() {
        // If there is no client or the box does not answer, the method returns before clearing, so
        // the rows already shown stay in place.
        val values = client?.settings() ?: return
        // The list is rebuilt from scratch, so the reloads after each save do not duplicate rows.
        settingsList.removeAllViews()
        addRow(wifi.label, wifi.desc, optionLabel(wifi, values[wifi.key])) { choose(wifi) }
        // The delay is read from CarSync, not from the box's values.
        addRow(R.string.setting_delay, R.string.desc_delay, "${CarSync.get(this)} ms") { askDelay() }
        settingsList.addView(label(getString(R.string.dc_advanced), 18f, R.color.white))
        settingsList.addView(label(getString(R.string.dc_advanced_note), 13f, R.color.slate400))
        for (c in advanced) addRow(c.label, c.desc, optionLabel(c, values[c.key])) { choose(c) }
        for ((key, labelRes, desc) in toggles) {
            settingsList.addView(CheckBox(this).apply {
                text = getString(labelRes)
                // A key the box does not report shows as off, because a null value is not equal to
                // 1.
                isChecked = values[key] == 1
                // The listener is attached after isChecked is set, so filling the list does not
                // itself send a save.
                setOnCheckedChangeListener { _, on -> save(key, if (on) 1 else 0) }
            })
            settingsList.addView(label(getString(desc), 13f, R.color.slate400))
        }
    }

    /**
     * For example, wifi value 149 gives the opt_ch149 text, 44 gives "44", and a missing value
     * (null) gives "".
     */
    private fun optionLabel(c: Choice, value: Int?): String =
        c.options.firstOrNull { it.first == value }?.let { getString(it.second) } ?: value?.toString().orEmpty()

    private fun addRow(labelRes: Int, desc: Int?, value: String, onClick: () -> Unit) {
        settingsList.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(14), 0, dp(6))
            isClickable = true
            addView(label("${getString(labelRes)}: $value", 16f, R.color.white))
            desc?.let { addView(label(getString(it), 13f, R.color.slate400)) }
            setOnClickListener { onClick() }
        })
    }

    private fun label(s: String, size: Float, color: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(getColor(color))
    }

    private fun choose(c: Choice) {
        AlertDialog.Builder(this)
            .setTitle(c.label)
            .setItems(c.options.map { getString(it.second) }.toTypedArray()) { _, which ->
                save(c.key, c.options[which].first)
            }
            .show()
    }

    private fun save(key: String, value: Int) {
        val c = client ?: return
        lifecycleScope.launch {
            val ok = c.setSetting(key, value)
            toast(if (ok) R.string.dc_saved else R.string.dc_save_failed)
            // Only a confirmed save rebuilds the list; on failure the rows keep whatever the user
            // last set.
            if (ok) loadSettings()
        }
    }

    /** The delay lives in the app (CarSync), which pushes it to the webcast apps. */
    private fun askDelay() {
        // Text that is empty or not a number gives null from toIntOrNull, so nothing is stored,
        // but the list still reloads.
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(CarSync.get(this@DeviceControlActivity).toString())
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.setting_delay)
            .setMessage("0–${CarSync.MAX_MS} ms")
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                input.text.toString().toIntOrNull()?.let { CarSync.set(this, it); toast(R.string.dc_saved) }
                lifecycleScope.launch { loadSettings() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmReset() {
        val c = client ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.reset_confirm_title)
            .setMessage(R.string.reset_confirm_msg)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                lifecycleScope.launch {
                    // The list is reloaded after the reset whether or not the box confirmed it.
                    val ok = c.resetSettings()
                    toast(if (ok) R.string.dc_saved else R.string.dc_save_failed)
                    loadSettings()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    /**
     * Converts dp to pixels and truncates: dp(14) at density 2.0 gives 28.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    override fun onRestart() {
        super.onRestart()
        // onRestart follows onStop, so the flag reflects the most recent stop.
        if (reconnect) connect()
    }

    override fun onStop() {
        super.onStop()
        // Read before net is cleared, so a later onRestart knows a connection attempt existed.
        reconnect = net != null
        net?.release()
        net = null
        client = null
    }
}
