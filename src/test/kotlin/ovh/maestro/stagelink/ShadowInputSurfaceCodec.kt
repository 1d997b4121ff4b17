/*
 * Replaces only MediaCodec.createInputSurface under Robolectric. It returns the surface that
 * ScreenCaptureStandIn.inputSurface gives for the real codec, and every other call keeps
 * ShadowMediaCodec's behaviour.
 */
package ovh.maestro.stagelink

import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import ovh.maestro.stagelink.stubs.ScreenCaptureStandIn

/** Robolectric's MediaCodec with an input surface: the screen stand-in's (registered in robolectric.properties). */
@Implements(MediaCodec::class)
class ShadowInputSurfaceCodec : ShadowMediaCodec() {
    /**
     * Robolectric injects the MediaCodec this shadow belongs to.
     */
    @RealObject
    private lateinit var codec: MediaCodec

    @Implementation
    protected fun createInputSurface(): Surface = ScreenCaptureStandIn.inputSurface(codec)
}
