/*
 * Shows a full-screen back-camera preview and, on the gamepad ACTIVATE action or a tap, saves a
 * JPEG to the cache directory, sends it with a fixed prompt to GoogleAiPhotoSession.describePhoto,
 * and speaks the reply. Control runs from onResume to startCamera, then capturePhoto,
 * onPhotoCaptured, the describe callback and back to startCamera. The isBusy flag covers the whole
 * span from the shutter to the reply. While it is set, taps are ignored and onResume neither
 * rebinds the camera nor repeats its announcement. The camera is unbound before the request and
 * bound again once the answer arrives.
 */
package com.melrevan.assistant.features.photoassist

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.melrevan.assistant.core.input.GamepadAction
import com.melrevan.assistant.core.tts.Announcer
import com.melrevan.assistant.core.ui.GamepadActivity
import com.melrevan.assistant.core.util.PermissionUtils
import java.io.File

/**
 * Экран «Опиши фото»: живая камера во весь экран. Действие геймпада
 * (или тап по экрану) делает снимок, со звуковым сигналом.
 * Снимок отправляется в Google AI через [GoogleAiPhotoSession]; ответ озвучивается.
 *
 * Пока идёт запрос к Google AI, CameraX-соединение отключено и
 * включается снова после ответа.
 */
class PhotoAssistActivity : GamepadActivity() {

    private lateinit var previewView: PreviewView
    /**
     * Same size as the preview. It is passed to describePhoto and emptied when the reply arrives.
     */
    private lateinit var webViewContainer: FrameLayout

    /**
     * Kept so that stopCamera can unbind. It is set once the provider future resolves.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set just before binding and cleared by stopCamera. capturePhoto treats null as the camera
     * not being ready yet.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * True after a successful bindToLifecycle, so onResume does not bind the same use cases twice.
     */
    private var cameraBound: Boolean = false
    /**
     * Set when a capture starts and cleared by the describe callback or a capture error. It blocks
     * overlapping captures and camera restarts.
     */
    private var isBusy: Boolean = false

    /**
     * Used only to release the ToneGenerator after the beep.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        previewView = PreviewView(this)
        webViewContainer = FrameLayout(this)

        val root = FrameLayout(this)
        root.addView(previewView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Added after the preview, so it draws on top of it.
        root.addView(webViewContainer, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        root.setOnClickListener { capturePhoto() }

        val shareBtn = Button(this).apply {
            text = "Поделиться кодом страницы"
            setOnClickListener {
                // Only a false result gives a spoken notice; success stays silent.
                GoogleAiPhotoSession.sharePageHtml(this@PhotoAssistActivity) { ok ->
                    if (!ok) Announcer.get(this@PhotoAssistActivity).announceBrief("Нет данных страницы")
                }
            }
        }
        root.addView(shareBtn, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.TOP or android.view.Gravity.END
        ))

        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Without permission it announces, asks for it with REQUEST_CAMERA and returns before
        // touching the camera.
        if (!hasCameraPermission()) {
            Announcer.get(this).announce("Экран камеры. Нужно разрешение на камеру.")
            PermissionUtils.request(this, Manifest.permission.CAMERA, REQUEST_CAMERA)
            return
        }
        // While a request is in flight the camera stays off; the describe callback restarts it
        // instead.
        if (!cameraBound && !isBusy) startCamera()
        if (!isBusy) Announcer.get(this).announce("Опиши фото. Крестик или касание экрана — сделать снимок.")
    }

    private fun hasCameraPermission(): Boolean =
        PermissionUtils.has(this, Manifest.permission.CAMERA)

    /** Действие ACTIVATE геймпада делает снимок. */
    override fun handleGamepadAction(action: GamepadAction) {
        if (action == GamepadAction.ACTIVATE) capturePhoto() else super.handleGamepadAction(action)
    }

    // ---- CameraX ----
    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The provider arrives asynchronously. The listener runs on the main executor, so it can
        // touch views and fields without locking.
        providerFuture.addListener({
            val provider = try {
                providerFuture.get()
            } catch (e: Exception) {
                Announcer.get(this).announce("Не удалось запустить камеру.")
                // Leaves only the listener lambda. cameraBound stays false, so a later onResume
                // tries again.
                return@addListener
            }
            cameraProvider = provider

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            val capture = ImageCapture.Builder().build()
            imageCapture = capture

            try {
                // Unbinding first keeps the earlier preview and capture use cases from staying
                // attached when the camera restarts after a reply.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                cameraBound = true
            } catch (e: Exception) {
                Announcer.get(this).announce("Не удалось запустить камеру.")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun stopCamera() {
        cameraProvider?.unbindAll()
        cameraBound = false
        imageCapture = null
    }

    /** Снимок с камеры и отправка в Google AI; перед снимком — звуковой сигнал. */
    private fun capturePhoto() {
        // Repeated taps or presses during a pending capture or request start nothing.
        if (isBusy) return
        val capture = imageCapture ?: run {
            Announcer.get(this).announce("Камера ещё не готова, подождите.")
            return
        }
        // Set before the asynchronous takePicture, so a second tap during the save is already
        // rejected.
        isBusy = true
        playBeep()

        // The millisecond timestamp gives each shot its own file name.
        val file = File(cacheDir, "photo_assist_${System.currentTimeMillis()}.jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // isBusy stays true here; only the describe callback clears it.
                    onPhotoCaptured(file)
                }

                override fun onError(exception: ImageCaptureException) {
                    // The camera is still bound, so clearing the flag is enough for the next tap
                    // to retry.
                    isBusy = false
                    Announcer.get(this@PhotoAssistActivity)
                        .announce("Не удалось сделать фото. Попробуйте ещё раз.")
                }
            }
        )
    }

    private fun onPhotoCaptured(file: File) {
        stopCamera()
        Announcer.get(this).announce("Фото сделано. Спрашиваю у Google...")

        // On every outcome the callback clears isBusy, deletes the JPEG, empties the container and
        // restarts the camera; only the spoken text differs.
        GoogleAiPhotoSession.describePhoto(this, webViewContainer, file, DESCRIBE_PROMPT) { result ->
            isBusy = false
            file.delete()
            webViewContainer.removeAllViews()
            // A success with null or blank text is spoken as a failure, and a null error is
            // reported as unknown.
            if (result.ok && !result.text.isNullOrBlank()) {
                Announcer.get(this).announce(result.text)
                startCamera()
            } else {
                Announcer.get(this).announce(
                    "Не удалось получить описание. Причина: ${result.error ?: "неизвестна"}. " +
                        "Попробуйте ещё раз."
                )
                startCamera()
            }
        }
    }

    /** Короткий звуковой сигнал перед снимком. */
    private fun playBeep() {
        // Volume 80 on ToneGenerator's 0–100 scale, on the music stream.
        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        // Releasing after 300 ms leaves time for the 150 ms tone to finish.
        mainHandler.postDelayed({ toneGenerator.release() }, 300)
    }

    private companion object {
        const val REQUEST_CAMERA = 5001

        const val DESCRIBE_PROMPT =
            "Я незрячий человек. Опиши мне, пожалуйста, подробно и понятно, что изображено на этой фотографии."
    }
}
