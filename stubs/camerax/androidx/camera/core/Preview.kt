/*
 * Stand-in for CameraX's Preview use case (androidx.camera.core), which is not served and needs a
 * camera device. With no sensor there are no frames: it only keeps the surface provider it is given.
 */
package androidx.camera.core

/** Live preview use case; frames would go to [setSurfaceProvider]'s provider. */
class Preview private constructor() : UseCase() {

    private var surfaceProvider: SurfaceProvider? = null

    /** Where preview frames are drawn (a PreviewView's provider). */
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
