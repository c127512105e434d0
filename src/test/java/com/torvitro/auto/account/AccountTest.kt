package com.torvitro.auto.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.torvitro.auto.CrashReporter
import com.torvitro.auto.Host
import com.torvitro.auto.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val backend = Host.backend()
    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun type(id: Int, text: String) = login.findViewById<TextInputEditText>(id).setText(text)
    private fun submit() = login.findViewById<View>(R.id.submitButton).performClick()
    private fun status() = login.findViewById<TextView>(R.id.loginStatus).text.toString()

    @Test
    fun registerWithBothAgreementsReturnsOk() {
        login.findViewById<View>(R.id.toggleModeButton).performClick()
        type(R.id.emailInput, "new@example.com"); type(R.id.passwordInput, "secret-pass")
        type(R.id.phoneInput, "010-1234-5678")
        submit()
        assertEquals(login.getString(R.string.login_need_agree), status())
        login.findViewById<MaterialCheckBox>(R.id.agreeTermsCheck).isChecked = true
        login.findViewById<MaterialCheckBox>(R.id.agreePrivacyCheck).isChecked = true
        submit()
        Host.waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("010-1234-5678", backend.users["new@example.com"]!!.phone)
        assertTrue(AccountStore(login).isLoggedIn())
    }

    @Test
    fun loginShowsTheBackendsDetailAndNeedsBothFields() {
        Host.login(backend, "driver@example.com")
        AccountStore(login).clear()
        type(R.id.emailInput, "driver@example.com")
        submit()
        assertEquals(login.getString(R.string.login_need_fields), status())
        type(R.id.passwordInput, "wrong-pass")
        submit()
        Host.waitUntil { status() != login.getString(R.string.login_need_fields) }
        assertEquals("이메일 또는 비밀번호가 올바르지 않습니다.", status())
        type(R.id.passwordInput, "secret-pass")
        submit()
        Host.waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
    }

    @Test
    fun termsAndPrivacyLinksOpen() {
        login.findViewById<View>(R.id.toggleModeButton).performClick()
        login.findViewById<View>(R.id.viewTerms).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(login).nextStartedActivity.action)
        login.findViewById<View>(R.id.viewPrivacy).performClick()
        assertTrue(shadowOf(login).nextStartedActivity.dataString!!.endsWith("/privacy"))
    }

    @Test
    fun expiredAccessIsRefreshedOnceAndTheCallRetried() = runBlocking {
        val store = Host.login(backend)
        val old = store.getAccess()
        backend.expireAccessTokens()
        BackendClient(store).recordCellularDownloadConsent("1.0", "0.35", 35).getOrThrow()
        assertNotEquals(old, store.getAccess())
        assertEquals("cellular-download", backend.consents.single().getString("kind"))
        // Without a valid refresh token the 401 reaches the caller.
        backend.expireAccessTokens()
        store.saveTokens(store.getAccess(), "unknown", null)
        val e = BackendClient(store).recordCellularDownloadConsent("1.0", "0.35", 35).exceptionOrNull()
        assertEquals(401, (e as BackendClient.ApiException).code)
    }

    @Test
    fun errorDetailComesFromDetailOrTheSerialField() = runBlocking {
        val store = Host.login(backend)
        val client = BackendClient(store)
        val bad = client.registerDongle("!").exceptionOrNull() as BackendClient.ApiException
        assertEquals("올바른 시리얼이 아닙니다.", bad.detail)
        val unknown = client.verifyDongle("TVB-UNKNOWN").exceptionOrNull() as BackendClient.ApiException
        assertEquals("등록되지 않은 기기입니다.", unknown.detail)
    }

    @Test
    fun socialLoginFindsTheSameUserAndLogoutForgetsIt() = runBlocking {
        val store = AccountStore(login)
        val client = BackendClient(store)
        client.socialLogin("kakao", accessToken = "kakao-token-1").getOrThrow()
        assertTrue(store.isLoggedIn())
        val users = backend.users.size
        client.socialLogin("kakao", accessToken = "kakao-token-1").getOrThrow()
        assertEquals(users, backend.users.size)
        client.logout()
        assertFalse(store.isLoggedIn())
    }

    @Test
    fun crashReportsAreQueuedAndSentToTelemetry() {
        CrashReporter.reportError("explicit failure", IllegalStateException("boom"))
        Host.waitUntil { backend.telemetry.any { it.getString("message") == "explicit failure" } }
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("crashed"))
        CrashReporter.init(Host.app)   // the next start flushes the queued crash
        Host.waitUntil { backend.telemetry.any { it.getString("level") == "crash" && it.getString("message") == "crashed" } }
    }
}
