// Stand-in for CameraX (androidx.camera), which is not served here; the camera is a device.
// Only the members PairingScreen calls. The torch state is kept; no camera exists.
package androidx.camera.core

class CameraControl internal constructor() {
    var isTorchOn = false
        private set

    /**
     * Returns Unit, unlike CameraX, where enableTorch returns a ListenableFuture.
     */
    fun enableTorch(torch: Boolean) {
        isTorchOn = torch
    }
}

class Camera internal constructor() {
    val cameraControl = CameraControl()
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** A use case bound to the camera's lifecycle. */
abstract class UseCase
