// Stand-in for the vision camera source: drives android.hardware.Camera (Robolectric's camera shadow here); a picture the camera returns empty is taken of the scene in front of it.
package com.dalvifen.dictbox.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraSource {
    /** What the camera looks at; a blank page when nothing is in front of it. */
    public static Bitmap scene;

    public interface CameraEventListener {
        void onImageCaptured(Bitmap bitmap);
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private int facing;
    private int width = 1280;
    private int height = 1024;
    private float fps = 30f;
    private String flashMode;
    private String focusMode;
    private Camera camera;

    public static class Builder {
        private final CameraSource source = new CameraSource();

        /**
         * The context and detector are ignored, so no preview frame reaches a detector, unlike the
         * vision camera source, which passes its frames to the detector it is built with.
         */
        public Builder(Context context, Object detector) {
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.width = width;
            source.height = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.fps = fps;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /** Opens the camera and starts its preview on the surface. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open(facing);
            Camera.Parameters params = camera.getParameters();
            // The requested size and frame rate are set as given, whereas the vision camera source
            // picks the nearest ones the camera supports.
            params.setPreviewSize(width, height);
            params.setPreviewFrameRate(Math.round(fps));
            params.setRotation(0);
            if (flashMode != null) params.setFlashMode(flashMode);
            if (focusMode != null) params.setFocusMode(focusMode);
            camera.setParameters(params);
        }
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public synchronized void release() {
        stop();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public void setFlashMode(String mode) {
        flashMode = mode;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(mode);
            camera.setParameters(params);
        }
    }

    /** Multiplies the zoom by scale, within what the camera supports. */
    public int doZoom(float scale) {
        if (camera == null) return 0;
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) return 0;
        int zoom = Math.max(0, Math.min(params.getMaxZoom(), Math.round((params.getZoom() + 1) * scale) - 1));
        params.setZoom(zoom);
        camera.setParameters(params);
        return zoom;
    }

    public void takePicture(final ShutterCallback shutter, final PictureCallback picture) {
        if (camera == null) return;
        camera.takePicture(shutter == null ? null : shutter::onShutter, null, (data, cam) -> {
            if (data == null || data.length == 0) {
                data = photograph();
            }
            if (picture != null) picture.onPictureTaken(data);
        });
    }

    private byte[] photograph() {
        Bitmap image = scene;
        if (image == null) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.WHITE);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
