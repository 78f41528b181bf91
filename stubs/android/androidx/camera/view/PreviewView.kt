// Stand-in for CameraX (androidx.camera), which is not served here; the camera is a device.
// A dark, empty view where the camera picture would be.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    /**
     * Provides no surface, unlike CameraX, where frames get drawn.
     */
    val surfaceProvider = object : Preview.SurfaceProvider {}

    init {
        setBackgroundColor(Color.DKGRAY)
    }
}
