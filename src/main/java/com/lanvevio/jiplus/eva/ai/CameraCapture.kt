/*
 * Runs one still-camera capture at a time on a main-thread coroutine scope and reports it through
 * Callback: JPEG bytes with the camera label, or null with a message. Starting again or calling
 * cancelCapture cancels the running job, and close cancels the whole scope.
 */
package com.lanvevio.jiplus.eva.ai

import android.content.Context
import com.lanvevio.jiplus.eva.ai.CameraStillCapture.CaptureException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CameraCapture(
    private val context: Context,
) : AutoCloseable {
    interface Callback {
        fun onResult(jpeg: ByteArray?, label: String, error: String)
    }

    /**
     * SupervisorJob keeps one failed capture from cancelling the scope; Main.immediate makes
     * callbacks run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    /**
     * Each entry is the id and label joined by a tab; any failure yields an empty array.
     */
    fun listLenses(): Array<String> = runCatching {
        CameraStillCapture.listCameras(context)
            .map { "${it.id}\t${it.label}" }
            .toTypedArray()
    }.getOrElse { emptyArray() }

    fun startCapture(id: String, callback: Callback) {
        job?.cancel()
        job = scope.launch {
            try {
                // Exactly one camera must match the id
                val device = CameraStillCapture.listCameras(context).singleOrNull { it.id == id }
                    ?: throw CaptureException("这个镜头当前不可用。")
                val capture = CameraStillCapture.capture(
                    context = context,
                    camera = device,
                )
                callback.onResult(capture.jpeg, device.label, "")
            } catch (exception: TimeoutCancellationException) {
                callback.onResult(null, "", "本次拍摄没有完成。")
            } catch (exception: CancellationException) {
                // Rethrown so a cancelled capture ends without invoking the callback.
                throw exception
            } catch (exception: Exception) {
                callback.onResult(null, "", (exception as? CaptureException)?.reason ?: "本次拍摄没有完成。")
            }
        }
    }

    fun cancelCapture() {
        job?.cancel()
        job = null
    }

    override fun close() { scope.cancel() }
}
