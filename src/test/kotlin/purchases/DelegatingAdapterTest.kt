/*
 * Robolectric tests that each wrap one platform or library object in DelegatingAdapter and check
 * two things: that calls on the adapter reach that object with the expected arguments, and that
 * the object's results come back through the adapter. Every test builds its own adapter around a
 * freshly set-up delegate. The tests share only the application from RuntimeEnvironment and the
 * static call list of RecordingCodec. That shadow replaces MediaCodec's native queueing and
 * parameter calls for the whole class, so the codec test reads exactly what DelegatingAdapter
 * passed down. The other delegates keep what they receive, and the assertions read that back.
 */
package purchases

import analytics.AnalyticsConnectorImpl
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.profileinstaller.ProfileInstallReceiver
import auth.CodeResult
import authimpl.AuthUserImpl
import channel.MethodInvocation
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import connectivity.Connectivity
import decoder.CryptoBuffer
import interfaces.OfferingsListener
import messaging.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetworkCapabilities
import recycler.ItemLayoutParams
import recycler.ListLayoutManager
import standins.Measurement
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DelegatingAdapterTest.RecordingCodec::class])
class DelegatingAdapterTest {
    private val app = RuntimeEnvironment.getApplication()

    /** ShadowMediaCodec, also keeping what reaches the codec's queueing and parameters. */
    @Implements(MediaCodec::class)
    class RecordingCodec : ShadowMediaCodec() {
        // Records instead of queueing, so no native decoder runs. Each entry holds index, offset,
        // size, time and flags, in the order the codec test's expected list uses.
        @Implementation
        override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, timeUs: Long, flags: Int) {
            calls.add(listOf(index, offset, size, timeUs, flags))
        }

        // Keeps the CryptoInfo object itself, which the test expects to be the one it wrapped in
        // CryptoBuffer.
        @Implementation
        protected fun native_queueSecureInputBuffer(index: Int, offset: Int, info: MediaCodec.CryptoInfo, timeUs: Long, flags: Int) {
            calls.add(listOf(index, offset, info, timeUs, flags))
        }

        // Keys and values arrive as parallel arrays. Arrays have no value equality, so they are
        // turned into lists before the assertion compares them.
        @Implementation
        protected fun setParameters(keys: Array<String>, values: Array<Any>) {
            calls.add(listOf(keys.toList(), values.toList()))
        }

        companion object {
            /**
             * One list shared by every RecordingCodec instance. codecQueueingStartsAtOffsetZero
             * compares it as a whole, so it expects exactly the three calls that test makes and
             * nothing else.
             */
            val calls = ArrayList<Any>()
        }
    }

    @Test
    fun checkRepliesWithTheActiveNetworksKind() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val replies = ArrayList<Any?>()
        val reply = object : Reply {
            override fun success(result: Any?) { replies += result }

            override fun notImplemented() { replies += "notImplemented" }
        }
        // The active network is given Wi-Fi transport, so the first check replies with a
        // one-element list naming wifi.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        val adapter = DelegatingAdapter(Connectivity(manager))
        adapter.onCall(MethodInvocation("check", null), reply)
        // With the default network inactive and no active network info, the second check replies
        // with a list holding only none.
        shadowOf(manager).setDefaultNetworkActive(false)
        shadowOf(manager).setActiveNetworkInfo(null)
        adapter.onCall(MethodInvocation("check", null), reply)
        // Any method other than check gets notImplemented rather than a success.
        adapter.onCall(MethodInvocation("listen", null), reply)
        assertEquals(listOf(listOf("wifi"), listOf("none"), "notImplemented"), replies)
    }

    @Test
    fun offeringsReachTheAppsListener() {
        val got = ArrayList<Any>()
        // Both callbacks append to one list, so the test checks the order of delivery as well as
        // the identity of each object.
        val adapter = DelegatingAdapter(object : OfferingsListener {
            override fun onReceived(offerings: Offerings) { got += offerings }

            override fun onError(error: PurchasesError) { got += error }
        })
        val offerings = Offerings()
        val error = PurchasesError(PurchasesErrorCode.NetworkError, null)
        adapter.onReceived(offerings)
        adapter.onError(error)
        assertSame(offerings, got[0])
        assertSame(error, got[1])
    }

    @Test
    fun codecQueueingStartsAtOffsetZero() {
        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2), null, null, 0)
        codec.start()
        val adapter = DelegatingAdapter(codec)
        val index = codec.dequeueInputBuffer(0)
        // The adapter is given no offset. The recorded call shows it passes offset 0 and puts 16
        // in the size slot, giving (index, 0, 16, 1000, 1).
        adapter.queueInputBuffer(index, 16, 1_000, 1)
        val crypto = MediaCodec.CryptoInfo()
        val secureIndex = codec.dequeueInputBuffer(0)
        // The CryptoBuffer is unwrapped: the recorded call carries the CryptoInfo passed in, again
        // at offset 0.
        adapter.queueSecureInputBuffer(secureIndex, CryptoBuffer(crypto), 2_000, 4)
        // A Bundle with one int entry reaches setParameters as a one-key array and a one-value
        // array.
        adapter.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, 64_000) })
        // The times are expected as Long because the native signature takes a Long. A bare Int
        // 1_000 in the expected list would not equal the recorded value.
        assertEquals(
            listOf(listOf(index, 0, 16, 1_000L, 1), listOf(secureIndex, 0, crypto, 2_000L, 4), listOf(listOf(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE), listOf(64_000))),
            RecordingCodec.calls,
        )
    }

    @Test
    fun actionCodeIsAppliedForTheUsersApp() {
        // AuthUserImpl is given the same app name, codes, and the applied codes carry this very
        // FirebaseApp. The registry refuses a second live app with that name.
        val firebaseApp = FirebaseApp.initializeApp(FirebaseOptions("key", "app-id", null), "codes")
        val auth = FirebaseAuth.getInstance(firebaseApp)
        val adapter = DelegatingAdapter(AuthUserImpl("codes", "uid1"))
        adapter.then(Tasks.forResult(CodeResult("abc")))
        // The tenant id is set between the two calls, and only the second applied code carries it.
        // The tenant is therefore read at each call, not when the adapter was made.
        auth.i = "tenant-1"
        adapter.then(Tasks.forResult(CodeResult("abc")))
        // A null code fails with NullPointerException and an empty one with
        // IllegalArgumentException. Neither reaches appliedCodes, which keeps only the two abc
        // entries.
        assertThrows(NullPointerException::class.java) { adapter.then(Tasks.forResult(CodeResult(null))) }
        assertThrows(IllegalArgumentException::class.java) { adapter.then(Tasks.forResult(CodeResult(""))) }
        val applied = auth.e.appliedCodes
        assertEquals(listOf(firebaseApp to "abc", firebaseApp to "abc"), applied.map { it.first to it.third })
        // The second element is the code settings. The ?. makes a null settings object count as no
        // tenant, the same as a null tenantId.
        assertEquals(listOf(null, "tenant-1"), applied.map { it.second?.tenantId })

        val failure = IllegalStateException("expired")
        val failed = TaskCompletionSource<CodeResult>().apply { setException(failure) }.task
        // A failed task makes then throw RuntimeExecutionException when the result is read. Its
        // cause is the original exception itself.
        assertSame(failure, assertThrows(RuntimeExecutionException::class.java) { adapter.then(failed) }.cause)
    }

    @Test
    fun profileInstallSetsTheResultCodeItReports() {
        // Registered for a plain action string, exported, on the test application.
        app.registerReceiver(ProfileInstallReceiver(), IntentFilter("install-profile"), Context.RECEIVER_EXPORTED)
        // Starts at -1 so the check fails if the final receiver never ran.
        var code = -1
        val last = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { code = resultCode }
        }
        // An ordered broadcast with initial result code 0. The last receiver runs after
        // ProfileInstallReceiver and reads the code that receiver set.
        app.sendOrderedBroadcast(Intent("install-profile"), null, last, null, 0, null, null)
        // Broadcasts are delivered on the main looper, so it must be idled before the code is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // The test app has no dexopt/baseline.prof asset, so opening it throws
        // FileNotFoundException and the receiver reports 6.
        assertEquals(6, code)
        // single() demands exactly one entry under the tag: logged at ERROR, with the result name
        // as its message and the caught exception attached.
        val log = ShadowLog.getLogsForTag("ProfileInstaller").single()
        assertEquals(listOf(Log.ERROR, "RESULT_BASELINE_PROFILE_NOT_FOUND"), listOf(log.type, log.msg))
        assertTrue(log.throwable is FileNotFoundException)
    }

    @Test
    fun listBoundsIncludePaddingInsetsAndMargins() {
        val list = object : ViewGroup(app) {
            // onLayout does nothing, so the child keeps the frame set by hand below.
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit
        }
        list.setPadding(24, 0, 16, 0)
        val child = View(app)
        list.addView(child, ItemLayoutParams(400, 10).apply {
            leftMargin = 4
            rightMargin = 4
            decorInsets.set(8, 0, 8, 0)
        })
        list.layout(0, 0, 1080, 100)
        // The child's frame from 100 to 500 is 400 wide, matching the width in its layout params.
        child.layout(100, 0, 500, 10)
        val adapter = DelegatingAdapter(ListLayoutManager(list))
        // Worked bounds. parentStart is the left padding, 24. parentEnd is the width 1080 minus
        // the right padding 16, which is 1064. childStart is left 100 minus decor inset 8 and
        // margin 4, which is 88. childEnd is right 500 plus 8 and 4, which is 512.
        assertEquals(listOf(24, 1064, 88, 512), listOf(adapter.parentStart(), adapter.parentEnd(), adapter.childStart(child), adapter.childEnd(child)))
        assertSame(child, adapter.childAt(0))
    }

    @Test
    fun crashEventsAreLoggedThroughTheAnalyticsConnector() {
        val measurement = Measurement()
        val bundle = Bundle()
        // The adapter turns the event into one logEvent call with origin clx and name _ae, passing
        // the same Bundle instance.
        DelegatingAdapter(AnalyticsConnectorImpl(measurement)).onEvent(bundle)
        assertEquals(Triple("clx", "_ae", bundle), measurement.events.single())
    }

    @Test
    fun disconnectAndGroupCounting() {
        var disconnected = false
        // Only disconnect matters here. usingProxy and connect are abstract in HttpURLConnection
        // and get bodies that do nothing, so no request is ever made.
        val connection = object : HttpURLConnection(URL("http://localhost/")) {
            override fun disconnect() { disconnected = true }

            override fun usingProxy() = false

            override fun connect() = Unit
        }
        DelegatingAdapter(connection).disconnect()
        assertTrue(disconnected)
        // countGroups gives 2 both for 5 and for 4 items in groups of 2. This matches integer
        // division: a leftover single item adds no group.
        assertEquals(listOf(2, 2), listOf(DelegatingAdapter.countGroups(5, 2), DelegatingAdapter.countGroups(4, 2)))
    }
}
