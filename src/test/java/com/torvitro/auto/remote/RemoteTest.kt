/*
 * Robolectric tests for RemoteActivity, TrackpadView and CarRemote against a fake bridge service
 * bound to an installed webcast package. The fake Messenger answers message 8 with message 9,
 * carrying attachedReply in arg1, and records the what, dx and dy of every other message. The
 * first test feeds raw touch events and button clicks into the remote screen and checks the
 * recorded codes and scaled deltas. The second test drives CarRemote's attach, failed send and
 * rebind directly. CarRemote is used as one shared object, so it is stopped after each test.
 */
package com.torvitro.auto.remote

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.torvitro.auto.Host
import com.torvitro.auto.installApp
import com.torvitro.auto.textView
import com.torvitro.auto.views
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val pkg = "com.torvitro.tube"
    /** What the webcast app's RemoteBridgeService got: what, dx, dy. */
    private val got = mutableListOf<Triple<Int, Float, Float>>()
    /**
     * Returned in arg1 of the reply to message 8; the second test sets it to 0 and then 1 to see
     * whether CarRemote attaches.
     */
    private var attachedReply = 1
    private val bridge = Messenger(Handler(Looper.getMainLooper()) { m ->
        if (m.what == 8) m.replyTo.send(Message.obtain(null, 9).apply { arg1 = attachedReply })
        else got.add(Triple(m.what, m.data.getFloat("dx"), m.data.getFloat("dy")))
        true
    })

    init {
        installApp(pkg)
        // Binding the bridge service class in pkg returns the fake Messenger's binder, so every
        // message reaches the handler above.
        shadowOf(Host.app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setClassName(pkg, "com.torvitro.webcast.RemoteBridgeService"),
            ComponentName(pkg, "com.torvitro.webcast.RemoteBridgeService"), bridge.binder)
    }

    @After fun stop() = CarRemote.stop()

    private fun touch(v: android.view.View, action: Int, vararg xy: Float) {
        // xy holds one x,y pair per pointer, so four floats make a two-pointer event with ids 0
        // and 1.
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[it * 2]; y = xy[it * 2 + 1] } }
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun remoteDrivesTheAttachedWebcastApp() {
        val remote = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
        val root = remote.window.decorView
        Host.waitUntil { views(root).any { it is TextView && it.text == "연결됨: $pkg" } }
        val pad = views(root).filterIsInstance<TrackpadView>().single()
        val d = remote.resources.displayMetrics.density
        touch(pad, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(pad, MotionEvent.ACTION_MOVE, 100f + 20 * d, 100f)     // a drag
        touch(pad, MotionEvent.ACTION_UP, 100f + 20 * d, 100f)
        touch(pad, MotionEvent.ACTION_DOWN, 50f, 50f)                // a tap
        touch(pad, MotionEvent.ACTION_UP, 50f, 50f)
        touch(pad, MotionEvent.ACTION_DOWN, 100f, 100f)              // a two-finger scroll
        // Pointer index 1 is packed into the action's index bits, so the second finger goes down
        // as pointer 1.
        touch(pad, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 200f, 100f)
        touch(pad, MotionEvent.ACTION_MOVE, 100f, 100f + 10 * d, 200f, 100f + 10 * d)
        touch(pad, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f + 10 * d, 200f, 100f + 10 * d)
        touch(pad, MotionEvent.ACTION_UP, 100f, 100f + 10 * d)
        textView(root, "뒤로").performClick()
        textView(root, "새로고침").performClick()
        Host.idle()
        // The drag, tap, scroll and two buttons together produce codes 1 to 7, in that order of
        // first appearance.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7), got.map { it.first }.distinct())
        // The first message is the drag: 20 dp of movement (20 * d px) arrives as 20 * d * 2.2,
        // and the code-4 message carries the 10 dp scroll as 10 * d * 1.6.
        assertEquals(20 * d * 2.2f, got.first().second, 0.01f)
        assertEquals(10 * d * 1.6f, got.first { it.first == 4 }.third, 0.01f)
    }

    @Test
    fun attachFollowsTheReplyAndAFailedSendDetaches() {
        attachedReply = 0
        CarRemote.start(Host.app)
        Host.idle()
        // With a reply of 0, start leaves no package attached; after switching to 1, a ping
        // attaches it.
        assertNull(CarRemote.activePackage)
        attachedReply = 1
        CarRemote.ping(pkg)
        Host.idle()
        assertEquals(pkg, CarRemote.activePackage)
        // This binder throws RemoteException on every transaction, so the next send fails and
        // back() detaches the package.
        CarRemote.service[pkg] = Messenger(object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw RemoteException()
        })
        CarRemote.back()
        assertNull(CarRemote.activePackage)
        CarRemote.rebind(pkg)                                        // binds afresh and attaches again
        Host.idle()
        assertEquals(pkg, CarRemote.activePackage)
        // After the rebind the package is attached again and CarRemote reports itself connected.
        assertTrue(CarRemote.connected)
    }
}
