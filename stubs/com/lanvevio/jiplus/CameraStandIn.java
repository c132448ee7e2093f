// Stand-in for a camera the head unit opens to apps, on Robolectric's camera shadows: addCamera() lists a lens with its JPEG size; a still capture draws one frame on each target surface, and the ImageReader hands that frame on as a JPEG of the lens's size (Robolectric's ImageReader has no JPEG planes of its own). Used with @Config(shadows = {CameraStandIn.Session.class, CameraStandIn.Frame.class}).
package com.lanvevio.jiplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class CameraStandIn {
    private CameraStandIn() {}

    /** Lists a lens facing the given way that takes JPEG stills of width × height. */
    static void addCamera(Context context, String id, int facing, int width, int height) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        // 0x21 is the HAL BLOB format, under which a stream map keeps its JPEG sizes.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, new Size(width, height)).build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** A capture session whose still capture draws one frame on each target surface. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface surface : request.getTargets()) {
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
            return 1;
        }
    }

    /** An acquired frame: one plane holding a JPEG of the reader's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;

        @Implementation
        protected Image.Plane[] getPlanes() throws Exception {
            BufferedImage picture = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(picture, "jpg", jpeg);
            Class<?> planeType = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Image.Plane[] planes = (Image.Plane[]) Array.newInstance(planeType, 1);
            planes[0] = (Image.Plane) ReflectionHelpers.callConstructor(planeType,
                    ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg.toByteArray())));
            return planes;
        }
    }
}
