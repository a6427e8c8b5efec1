/*
 * Stand-in for CameraX (androidx.camera.core), which is not served and needs a camera device.
 * The base of the use cases that ProcessCameraProvider binds.
 */
package androidx.camera.core

/** Use case of the camera; [bound] is true while a provider has it bound to a lifecycle. */
abstract class UseCase {
    internal var bound: Boolean = false
}

/** Which camera to use; only the back camera is asked for. */
class CameraSelector private constructor(val lensFacing: String) {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector("back")
    }
}

/** Thrown or reported when a capture fails. */
class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
