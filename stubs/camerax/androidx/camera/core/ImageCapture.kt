/*
 * Stand-in for CameraX's ImageCapture use case (androidx.camera.core), which is not served and
 * needs a camera device. takePicture writes a real JPEG into the given file: the picture named by
 * the JVM system property `assistant.camera.photo` (a file path), or, with no setting, a plain
 * one-colour picture. As in CameraX, the callback runs on the given executor, and a use case that
 * is not bound to a lifecycle reports an error.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

/** Still capture use case. */
class ImageCapture private constructor() : UseCase() {

    class Builder {
        fun build(): ImageCapture = ImageCapture()
    }

    /** Where the JPEG goes. */
    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    /** What was saved: the file's Uri. */
    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Saves one picture as JPEG into [options]' file and reports it to [callback] on [executor]. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val failure: ImageCaptureException? = if (!bound) {
            ImageCaptureException("Camera is closed")
        } else try {
            writeJpeg(options.file)
            null
        } catch (e: Exception) {
            ImageCaptureException("Failed to write the image: ${e.message}", e)
        }
        executor.execute {
            if (failure == null) callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
            else callback.onError(failure)
        }
    }

    private fun writeJpeg(file: File) {
        val source = System.getProperty(PHOTO_PROPERTY)
        val bitmap = if (source.isNullOrEmpty()) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        } else {
            BitmapFactory.decodeFile(source) ?: throw IllegalStateException("cannot read $source")
        }
        file.outputStream().use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) { "JPEG encoding failed" }
        }
    }

    private companion object {
        const val PHOTO_PROPERTY = "assistant.camera.photo"
    }
}
