/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view), which is not served and needs a
 * camera device. A plain view: with no sensor there are no frames to draw.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

/** The view a Preview draws into, through [surfaceProvider]. */
class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
