/*
 * Adapts one wrapped target to many unrelated callback interfaces. Each override casts target to
 * the single type it needs and then forwards the call, logs something, or does nothing. Which
 * methods may be called therefore depends on what target really is; a method that expects another
 * type throws ClassCastException at its cast. The adapter holds no state of its own beyond target.
 */
package purchases

import analytics.AnalyticsConnectorImpl
import android.media.MediaCodec
import android.os.Bundle
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import androidx.profileinstaller.ProfileInstallReceiver
import auth.CodeResult
import auth.CodeSettings
import auth.CodeSettingsBuilder
import authimpl.AuthUserImpl
import channel.CallHandler
import channel.MethodInvocation
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import connectivity.Connectivity
import core.AppSettings
import crash.CrashController
import crashevents.EventReceiver
import decoder.CryptoBuffer
import interfaces.OfferingsListener
import interfaces.ReceiveOfferingsCallback
import lifecycle.Component
import media.BufferEnqueuer
import messaging.MessageBuffer
import messaging.Reply
import profile.InstallDiagnostics
import recycler.BoundsCallback
import recycler.ItemLayoutParams
import recycler.ListLayoutManager
import java.io.Serializable
import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArrayList

class DelegatingAdapter(val target: Any) :
    ReceiveOfferingsCallback,
    BufferEnqueuer,
    Continuation<CodeResult, Any?>,
    InstallDiagnostics,
    BoundsCallback,
    CallHandler,
    Component,
    EventReceiver,
    SuccessContinuation<AppSettings?, Void?> {

    /**
     * Kinds 12 and 14 give the two listed containers as target, and every other kind gives an
     * empty SparseIntArray.
     */
    constructor(kind: Int) : this(
        when (kind) {
            12 -> MessageBuffer(26)
            14 -> CopyOnWriteArrayList<Any?>()
            else -> SparseIntArray()
        },
    )

    override fun onCall(call: MethodInvocation, reply: Reply) {
        // Only the check method is answered, with the status derived from the active network's
        // capabilities; any other method name gets notImplemented.
        if ("check" == call.method) {
            (target as Connectivity).apply {
                reply.success(
                    Connectivity.statusOf(manager.getNetworkCapabilities(manager.activeNetwork)),
                )
            }
        } else {
            reply.notImplemented()
        }
    }

    override fun onError(error: PurchasesError) {
        (target as OfferingsListener).onError(error)
    }

    override fun setParameters(bundle: Bundle) {
        (target as MediaCodec).setParameters(bundle)
    }

    /**
     * Both queue methods always pass offset 0, so the data must start at the beginning of the
     * input buffer; the secure variant takes its encryption details from buffer.cryptoInfo.
     */
    override fun queueSecureInputBuffer(index: Int, buffer: CryptoBuffer, timeUs: Long, flags: Int) {
        (target as MediaCodec).queueSecureInputBuffer(index, 0, buffer.cryptoInfo, timeUs, flags)
    }

    override fun queueInputBuffer(index: Int, size: Int, timeUs: Long, flags: Int) {
        (target as MediaCodec).queueInputBuffer(index, 0, size, timeUs, flags)
    }

    /**
     * Inner right edge: for example, width 400 with right padding 16 gives 384.
     */
    override fun parentEnd(): Int = (target as ListLayoutManager).let { it.width - it.paddingRight() }

    override fun finishQueueing() = Unit

    override fun flush() = Unit

    /**
     * Outer start edge, including the decoration inset and the margin: left 100, inset 4 and
     * margin 8 give 88.
     */
    override fun childStart(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return view.left - layoutParams.decorInsets.left - layoutParams.leftMargin
    }

    /**
     * Codes outside the listed set, such as 9, produce an empty message but are still logged and
     * stored on the receiver.
     */
    override fun onResult(data: Serializable?, code: Int) {
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Failure results carry their cause and are logged as errors.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
        (target as ProfileInstallReceiver).resultCode = code
    }

    override fun onCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun childAt(index: Int): View = (target as ListLayoutManager).childAt(index)

    override fun parentStart(): Int = (target as ListLayoutManager).paddingLeft()

    /**
     * Mirrors childStart by adding the right inset and right margin, so right 200, inset 4 and
     * margin 8 give 212.
     */
    override fun childEnd(view: View): Int {
        val layoutParams = view.layoutParams as ItemLayoutParams
        return view.right + layoutParams.decorInsets.right + layoutParams.rightMargin
    }

    override fun onReceived(offerings: Offerings) {
        (target as OfferingsListener).onReceived(offerings)
    }

    fun disconnect() = (target as HttpURLConnection).disconnect()

    override fun shutdown() = Unit

    override fun start() = Unit

    /**
     * Reading task.result throws if the task failed. The code must be non-null and non-empty, or
     * Preconditions throws before any request. Settings carrying the tenant id are built only when
     * the auth instance has one; otherwise null is passed. The final call's return value becomes
     * this continuation's result.
     */
    override fun then(task: Task<CodeResult>): Any? {
        val result = task.result
        val instance = FirebaseAuth.getInstance(FirebaseApp.getInstance((target as AuthUserImpl).appName))
        val code = result.code
        Preconditions.checkNotNull(code)
        Preconditions.checkNotEmpty(code)
        val tenantId = instance.i
        val settings: CodeSettings?
        if (tenantId != null) {
            settings = CodeSettings(CodeSettingsBuilder())
            settings.tenantId = tenantId
        } else {
            settings = null
        }
        return instance.e.zza(instance.a, settings, code)
    }

    /**
     * With null settings, a completed task is returned, so the chain continues without sending
     * cached reports. Otherwise the controller is prepared before its coordinator sends reports on
     * the common executor, and only then is reportsSent completed.
     */
    override fun then(settings: AppSettings?): Task<Void?> {
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null)
            return Tasks.forResult(null)
        }
        val sender = target as ReportSender
        CrashController.prepare(sender.controller)
        val controller = sender.controller
        controller.reportingCoordinator.sendReports(null, controller.executors.common)
        controller.reportsSent.trySetResult(null)
        return Tasks.forResult(null)
    }

    override fun onEvent(bundle: Bundle) {
        (target as AnalyticsConnectorImpl).logEvent("clx", "_ae", bundle)
    }

    companion object {
        // Counts the groups of at most groupSize items needed for count items, plus one when the last group is full.
        @JvmStatic
        fun countGroups(count: Int, groupSize: Int): Int {
            // For a groupSize of 1 or more, position always ends below groupSize, so the final
            // check adds nothing and the result is count divided by groupSize rounded down: count
            // 5 with groupSize 2 gives 2. Only a groupSize of 0 or less reaches the position >
            // groupSize branch and the extra group, so count 3 then gives 4.
            var position = 0
            var groups = 0
            for (index in 0 until count) {
                position++
                if (position == groupSize) {
                    groups++
                    position = 0
                } else if (position > groupSize) {
                    groups++
                    position = 1
                }
            }
            return if (position + 1 > groupSize) groups + 1 else groups
        }
    }
}
