/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle), which is not served
 * and needs a camera device. It binds and unbinds use cases; the device's one back camera is
 * always there.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** The process's camera provider. */
class ProcessCameraProvider private constructor() {

    private val boundUseCases = mutableListOf<UseCase>()

    /** Binds [useCases] to the camera [selector] picks, for [owner]'s lifecycle. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        for (useCase in useCases) {
            useCase.bound = true
            boundUseCases += useCase
        }
    }

    fun unbindAll() {
        boundUseCases.forEach { it.bound = false }
        boundUseCases.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /** The provider, as a future that its listeners read once the camera is ready. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
