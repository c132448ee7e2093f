/*
 * Takes one JPEG still from a chosen Camera2 device and returns its bytes as a suspend result.
 * listCameras builds the selectable list. capture checks the thread and permission and takes a
 * one-at-a-time flag, then runs doCapture under an 8-second timeout. doCapture turns the callback
 * chain in openCameraDevice into a cancellable coroutine: open the device, configure a session on
 * an ImageReader surface, send one still request, then let the reader listener build the
 * StillImage. Success, failure and cancellation all go through the shared once flag, so resources
 * are released and the continuation resumed at most once.
 */
package com.lanvevio.jiplus.eva.ai

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resumeWithException

object CameraStillCapture {
    /**
     * id is what CameraManager is opened with; label is only text for display.
     */
    data class CameraInfo(val id: String, val label: String) {
        override fun toString() = "Camera(id=$id, label=$label)"
    }
    /**
     * elapsedMs is SystemClock.elapsedRealtime when buildStill runs, while sensorTimestamp is
     * copied from Image.timestamp.
     */
    data class StillImage(val jpeg: ByteArray, val camera: CameraInfo,
        val width: Int, val height: Int, val elapsedMs: Long, val sensorTimestamp: Long) {
        override fun toString() = "Still(jpeg=${jpeg.contentToString()}, camera=$camera, width=$width, height=$height, capturedElapsedMs=$elapsedMs, sensorTimestamp=$sensorTimestamp)"
    }
    /**
     * reason holds the user-facing message, and doCapture passes it unchanged to fail.
     */
    class CaptureException(val reason: String) : Exception(reason)
    // Only one capture request may run at a time.
    private val capturing = AtomicBoolean(false)

    /**
     * Returns an empty list when the camera service is missing; a null or unknown LENS_FACING gets
     * the fallback label.
     */
    fun listCameras(context: Context): List<CameraInfo> {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return emptyList()
        return manager.cameraIdList.map { id ->
            val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            val name = when (facing) {
                CameraCharacteristics.LENS_FACING_FRONT -> "前置镜头"
                CameraCharacteristics.LENS_FACING_BACK -> "后置镜头"
                CameraCharacteristics.LENS_FACING_EXTERNAL -> "外接镜头"
                else -> "方向未提供"
            }
            CameraInfo(id, "相机$id（$name）")
        }
    }

    suspend fun capture(context: Context, camera: CameraInfo): StillImage {
        // Throws IllegalStateException off the main thread; every camera callback here is
        // delivered through a main-looper Handler.
        check(Looper.myLooper() === Looper.getMainLooper())
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            throw CaptureException("尚未授予相机权限，未打开镜头。")
        // A second call made while one is running fails at once instead of waiting; only the
        // lambda given to ReleaseTracker clears the flag.
        if (!capturing.compareAndSet(false, true)) throw CaptureException("相机请求仍在进行，请先取消或等待完成。")
        val release = ReleaseTracker { capturing.set(false) }
        // The finally closes the tracker on every exit: a result, a CaptureException, or the
        // TimeoutCancellationException thrown after 8,000 ms, which also cancels doCapture.
        try { return withTimeout(8_000) { doCapture(context, camera, release) } }
        finally { release.close() }
    }

    @SuppressLint("MissingPermission")
    private suspend fun doCapture(context: Context, camera: CameraInfo, tracker: ReleaseTracker): StillImage =
        suspendCancellableCoroutine { continuation ->
            // Cleared by whichever path finishes the request first.
            val once = AtomicBoolean(true)
            val handler = Handler(Looper.getMainLooper())
            // Each resource sits in a reference so releaseResources can take it with
            // getAndSet(null), making repeated releases close nothing twice.
            val device = AtomicReference<CameraDevice?>()
            val session = AtomicReference<CameraCaptureSession?>()
            val reader = AtomicReference<ImageReader?>()
            // once is cleared first so late callbacks close what they receive instead of storing
            // it; release runs on the main thread, posted there if cancellation arrives elsewhere.
            continuation.invokeOnCancellation { once.set(false); if (Looper.myLooper() == Looper.getMainLooper()) releaseResources(session, device, reader, tracker) else handler.post { releaseResources(session, device, reader, tracker) } }
            fun fail(message: String) { failCaptureOnce(once, continuation, session, device, reader, tracker, message) }
            try {
                openCameraDevice(context, camera, tracker, handler, device, reader, once, ::fail, session, continuation)
            } catch (e: CaptureException) {
                // Synchronous failures undo tracker.acquire() through releaseAcquired before fail
                // runs releaseResources; SecurityException and other exceptions get fixed
                // messages.
                tracker.releaseAcquired(); fail(e.reason)
            } catch (e: SecurityException) {
                tracker.releaseAcquired(); fail("相机权限被拒绝，未拍摄。")
            } catch (e: Exception) {
                tracker.releaseAcquired(); fail("相机暂时不可用，未拍摄。")
            }
        }

    private fun failCaptureOnce(once: AtomicBoolean, continuation: CancellableContinuation<StillImage>,
        session: AtomicReference<CameraCaptureSession?>, device: AtomicReference<CameraDevice?>,
        reader: AtomicReference<ImageReader?>, tracker: ReleaseTracker, message: String) {
        // Only the first caller to flip once releases and resumes; later failures, for example
        // onError after a capture failure, return here.
        if (!once.compareAndSet(true, false)) return
        releaseResources(session, device, reader, tracker)
        if (continuation.isActive) continuation.resumeWithException(CaptureException(message))
    }

    private fun releaseResources(session: AtomicReference<CameraCaptureSession?>, device: AtomicReference<CameraDevice?>,
        reader: AtomicReference<ImageReader?>, tracker: ReleaseTracker) {
        // runCatching keeps one failing close from skipping the rest; the tracker is closed after
        // all three.
        runCatching { session.getAndSet(null)?.close() }
        runCatching { device.getAndSet(null)?.close() }
        runCatching { reader.getAndSet(null)?.close() }
        tracker.close()
    }

    private fun openCameraDevice(context: Context, camera: CameraInfo,
        tracker: ReleaseTracker, handler: Handler, device: AtomicReference<CameraDevice?>,
        reader: AtomicReference<ImageReader?>, once: AtomicBoolean,
        fail: (String) -> Unit, session: AtomicReference<CameraCaptureSession?>,
        continuation: CancellableContinuation<StillImage>) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: throw CaptureException("系统没有提供相机服务。")
        // The id is checked again because the camera list can change after listCameras.
        if (camera.id !in manager.cameraIdList) throw CaptureException("所选相机已不可用。")
        // Chooses the largest JPEG size allowed by ImageValidator by Long area. For example,
        // 4000x3000 (12,000,000) beats 1920x1080 (2,073,600) when both pass. A null at any step
        // throws.
        val size = manager.getCameraCharacteristics(camera.id)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.JPEG)
            ?.filter { ImageValidator.isAllowedSize(it.width, it.height) }
            ?.maxByOrNull { it.width.toLong() * it.height }
            ?: throw CaptureException("所选相机没有提供受限尺寸的JPEG拍摄。")
        // One buffered image is enough for a single shot; it is stored before any callback so
        // every release path closes it.
        val imageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 1).also { reader.set(it) }
        imageReader.setOnImageAvailableListener(object : ImageReader.OnImageAvailableListener {
            override fun onImageAvailable(source: ImageReader) {
                if (!once.get() || !continuation.isActive) return
                try {
                    // A null image returns without failing the request.
                    val image = source.acquireLatestImage() ?: return
                    // use closes the Image even when buildStill throws, and that exception falls
                    // through to fail below.
                    val still = image.use { buildStill(it, camera) }
                    // Losing this race to a failure or cancellation leaves the bytes unused, so
                    // they are zeroed below.
                    if (once.compareAndSet(true, false)) {
                        // Camera, session and reader are closed before the caller resumes.
                        releaseResources(session, device, reader, tracker)
                        if (continuation.isActive) {
                            // Wipe the image bytes if the result is dropped by cancellation.
                            continuation.resume(still) { still.jpeg.fill(0) }
                            return
                        }
                    }
                    still.jpeg.fill(0)
                    return
                } catch (e: Exception) {
                }
                fail("本次图像读取失败，未保留图片。")
            }
        }, handler)
        val sessionCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                // A session that arrives after the request ended is closed instead of stored.
                if (!once.get() || !continuation.isActive) { configured.close(); return }
                session.set(configured)
                try {
                    // device was set in onOpened before the session was requested; if a release
                    // cleared it meanwhile, the exception goes to fail.
                    val request = device.get()!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                        addTarget(imageReader.surface)
                        set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                        set(CaptureRequest.JPEG_QUALITY, 80.toByte())
                    }.build()
                    configured.capture(request, object : CameraCaptureSession.CaptureCallback() {
                        // Only failure is handled here; the image itself arrives through the
                        // reader listener.
                        override fun onCaptureFailed(s: CameraCaptureSession, r: CaptureRequest, failure: CaptureFailure) { fail("相机未完成本次单张拍摄。") }
                    }, handler)
                } catch (e: Exception) {
                    fail("本次拍摄请求未完成。")
                }
            }
            override fun onConfigureFailed(failed: CameraCaptureSession) {
                failed.close()
                fail("相机无法建立单次拍摄会话。")
            }
        }
        val deviceCallback = object : CameraDevice.StateCallback() {
            override fun onOpened(opened: CameraDevice) {
                // When handOff returns false the device is closed and never stored.
                if (!tracker.handOff()) { opened.close(); return }
                if (!once.get() || !continuation.isActive) { opened.close(); return }
                device.set(opened)
                try { opened.createCaptureSession(listOf(imageReader.surface), sessionCallback, handler) }
                catch (e: Exception) { fail("相机会话不可用。") }
            }
            override fun onError(failed: CameraDevice, error: Int) {
                tracker.handOff(); failed.close()
                // The two in-use error codes get their own message; every other code shares a
                // generic one.
                fail(if (error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE || error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE) "相机正在被占用，未抢占其他应用。" else "系统相机暂时不可用。")
            }
            override fun onDisconnected(disconnected: CameraDevice) { tracker.handOff(); disconnected.close(); fail("相机连接已断开。") }
            // Runs once the device has finished closing, after any of the close calls here.
            override fun onClosed(closed: CameraDevice) { tracker.finishPending() }
        }
        // acquire comes just before openCamera so that a synchronous throw from openCamera reaches
        // doCapture's releaseAcquired.
        tracker.acquire()
        manager.openCamera(camera.id, deviceCallback, handler)
    }

    private fun buildStill(image: Image, camera: CameraInfo): StillImage {
        // Rejects anything but a single-plane JPEG of an allowed size before reading bytes.
        if (image.format != ImageFormat.JPEG || image.planes.size != 1 ||
            !ImageValidator.isAllowedSize(image.width, image.height))
            throw CaptureException("相机返回了不支持的图像。")
        val buffer = image.planes[0].buffer
        // Accepts 4 to 1,048,576 bytes; a 2,000,000-byte buffer is rejected.
        if (buffer.remaining() !in 4..1_048_576)
            throw CaptureException("单张图像超过大小限制。")
        // Copies the bytes out because the Image and its buffer are closed when use returns.
        val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
        if (!ImageValidator.isJpeg(data)) throw CaptureException("相机没有返回完整JPEG。")
        return StillImage(data, camera, image.width, image.height,
            SystemClock.elapsedRealtime(), image.timestamp)
    }
}
