/*
 * Runs one screen that switches between signing in and creating an account, checks the entered
 * fields locally, then calls the backend on a coroutine. On success it finishes with RESULT_OK; on
 * failure it shows an error message. setMode shows or hides the phone field and agreement
 * checkboxes and rewrites the labels, onSubmit reads registerMode to pick register or login, and
 * setBusy locks both buttons while a request runs. All views are lateinit, so they must be bound
 * in onCreate before any handler runs.
 */
package com.torvitro.auto.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.torvitro.auto.R
import kotlinx.coroutines.launch

/**
 * Login + register screen backed by [BackendClient].
 */
class LoginActivity : AppCompatActivity() {
    /**
     * WEB_BASE is the prefix for both legal-page links opened from this screen.
     */
    private companion object {
        /** Web base URL hosting the Terms / Privacy pages. */
        const val WEB_BASE = "https://autoapp.example"
    }

    private lateinit var emailInput: TextInputEditText
    private lateinit var passwordInput: TextInputEditText
    private lateinit var phoneField: TextInputLayout
    private lateinit var phoneInput: TextInputEditText
    private lateinit var submit: MaterialButton
    private lateinit var toggle: MaterialButton
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var statusView: TextView
    private lateinit var agreeContainer: LinearLayout
    private lateinit var agreeTerms: MaterialCheckBox
    private lateinit var agreePrivacy: MaterialCheckBox

    /**
     * Only setMode writes this flag, while onSubmit and setBusy read it to choose the request and
     * the button label.
     */
    private var registerMode = false

    /**
     * Both are lazy, so they are built on first use, after applicationContext exists, and the
     * backend shares this same store instance.
     */
    private val store by lazy { AccountStore(applicationContext) }
    private val backend by lazy { BackendClient(store) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        phoneField = findViewById(R.id.phoneField)
        phoneInput = findViewById(R.id.phoneInput)
        submit = findViewById(R.id.submitButton)
        toggle = findViewById(R.id.toggleModeButton)
        titleView = findViewById(R.id.loginTitle)
        subtitleView = findViewById(R.id.loginSubtitle)
        statusView = findViewById(R.id.loginStatus)
        agreeContainer = findViewById(R.id.agreeContainer)
        agreeTerms = findViewById(R.id.agreeTermsCheck)
        agreePrivacy = findViewById(R.id.agreePrivacyCheck)

        submit.setOnClickListener { onSubmit() }
        toggle.setOnClickListener { setMode(!registerMode) }
        findViewById<TextView>(R.id.viewTerms).setOnClickListener {
            openUrl("$WEB_BASE/terms")
        }
        findViewById<TextView>(R.id.viewPrivacy).setOnClickListener {
            openUrl("$WEB_BASE/privacy")
        }
        // Starts in login mode, with the phone field and agreements hidden.
        setMode(false)
    }

    /**
     * runCatching drops any exception, such as no app handling the link, and the result is
     * ignored.
     */
    private fun openUrl(url: String) =
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

    private fun setMode(register: Boolean) {
        registerMode = register
        phoneField.visibility = if (register) View.VISIBLE else View.GONE
        agreeContainer.visibility = if (register) View.VISIBLE else View.GONE
        // Leaving register mode clears both boxes, so switching back requires agreeing again.
        if (!register) {
            agreeTerms.isChecked = false
            agreePrivacy.isChecked = false
        }
        titleView.text = getString(if (register) R.string.register_title else R.string.login_title)
        subtitleView.text =
            getString(if (register) R.string.register_subtitle else R.string.login_subtitle)
        submit.text = getString(if (register) R.string.register_submit else R.string.login_submit)
        toggle.text = getString(if (register) R.string.login_go_login else R.string.login_go_register)
        // Hides any earlier error whenever the mode changes.
        statusView.visibility = View.GONE
    }

    private fun onSubmit() {
        // The email is trimmed but the password is not, so spaces in a password are kept.
        val email = emailInput.text?.toString()?.trim().orEmpty()
        val password = passwordInput.text?.toString().orEmpty()
        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_need_fields))
            return
        }
        // Both agreements are required only when registering.
        if (registerMode && (!agreeTerms.isChecked || !agreePrivacy.isChecked)) {
            showError(getString(R.string.login_need_agree))
            return
        }
        // Buttons are disabled before launching, so a second tap can't start a parallel request.
        setBusy(true)
        lifecycleScope.launch {
            val result = if (registerMode) {
                val phone = phoneInput.text?.toString()?.trim().orEmpty()
                backend.register(email, email.substringBefore('@'), password, phone)
            } else {
                backend.login(email, password)
            }
            runOnUiThread {
                setBusy(false)
                result.onSuccess {
                    setResult(RESULT_OK)
                    finish()
                }.onFailure { e ->
                    val msg = (e as? BackendClient.ApiException)?.detail?.takeIf { it.isNotEmpty() }
                        ?: getString(R.string.login_failed)
                    showError(msg)
                }
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        submit.isEnabled = !busy
        toggle.isEnabled = !busy
        // When not busy, the label is restored from the current mode.
        submit.text = if (busy) getString(R.string.login_working) else
            getString(if (registerMode) R.string.register_submit else R.string.login_submit)
    }

    /**
     * The message stays visible until setMode hides it.
     */
    private fun showError(msg: String) {
        statusView.text = msg
        statusView.visibility = View.VISIBLE
    }
}
