// Stand-in for CameraX (androidx.camera), which is not served here; the camera is a device.
// Only the members PairingScreen calls: binding succeeds and gives a camera whose torch can be
// switched, but no frame is ever produced.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    fun unbindAll() = bound.clear()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        bound += useCases
        return Camera()
    }

    companion object {
        /**
         * Each call gives a new, already-completed provider, unlike CameraX, which keeps one
         * provider per process.
         */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(ProcessCameraProvider()) }
    }
}
