/*
 * Opens the back camera while the activity is resumed, shows its preview on a SurfaceView and
 * hands preview frames to a HandlerThread that decodes them with zxing. Opening the camera in
 * onResume and creating the surface can happen in either order, so hasSurface and the camera field
 * let whichever comes second start the preview. The decoding flag lets only one frame be in
 * flight. A found code goes back to the main thread, and done makes the first result or camera
 * failure the only one that sets the result and finishes.
 */
package com.velleno.vstream.scan;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welteren.core.utils.Toast;
import com.velleno.vstream.R;
import com.velleno.vstream.activity.BaseActivity;

import java.io.IOException;
import java.util.List;

/**
 * 二维码/条形码扫描
 * Previews the back camera and decodes preview frames on a background thread. The first code
 * read is returned with result code 200 and the text in extra "content". If the camera cannot be
 * opened the screen closes with RESULT_CANCELED.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int RESULT_CODE_SCAN = 200;
    private static final String EXTRA_CONTENT = "content";

    private SurfaceView sv_capture_preview;
    private Camera camera;
    /**
     * The preview size is read once in openCamera and used to wrap every frame.
     */
    private int previewWidth;
    private int previewHeight;
    private boolean hasSurface = false;

    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a frame is being decoded; frames that arrive meanwhile are dropped.
     */
    private volatile boolean decoding = false;
    /**
     * Set by the first result or failure; afterwards onResume opens nothing, and later frames and
     * failures are ignored.
     */
    private boolean done = false;
    /** Only used on the decode thread. */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        initTitleView();
        tv_page_title.setText(getString(R.string.qrcode_scan));

        sv_capture_preview = findViewById(R.id.sv_capture_preview);
        sv_capture_preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (done) {
            return;
        }
        // A fresh decode thread is made on each resume because onPause quits the old one.
        decodeThread = new HandlerThread("capture_decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        if (decodeThread != null) {
            decodeThread.quitSafely();
            decodeThread = null;
            decodeHandler = null;
        }
        // Reset so that frames after the next resume are accepted even if a decode was still
        // pending.
        decoding = false;
        super.onPause();
    }

    private void openCamera() {
        try {
            // Camera.open returns null when there is no back camera and throws when the camera
            // cannot be opened; both end in cameraFailed.
            camera = Camera.open(); // 后置摄像头
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            cameraFailed();
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is applied only where the camera lists it; otherwise the
            // default mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Read after setParameters so that the size is the one in force.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
        } catch (RuntimeException e) {
            closeCamera();
            cameraFailed();
            return;
        }
        // The preview frames stay in the sensor's landscape layout; only the display is turned.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        // If there is no surface yet, surfaceCreated starts the preview later.
        if (hasSurface) {
            startPreview(sv_capture_preview.getHolder());
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            closeCamera();
            cameraFailed();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed before release so that no frame reaches onPreviewFrame for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void cameraFailed() {
        if (done) {
            return;
        }
        done = true;
        Toast.makeShort(this, getString(R.string.capture_camera_failed));
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        if (camera != null) {
            // Only the preview stops; the camera stays open until onPause.
            camera.stopPreview();
        }
    }

    /**
     * Frames come in the camera's preview format (NV21 by default), whose first width*height
     * bytes are the luminance plane that zxing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // This is null after onPause, and frames are then ignored.
        final Handler handler = decodeHandler;
        if (done || decoding || handler == null || data == null) {
            return;
        }
        final int width = previewWidth;
        final int height = previewHeight;
        // Skips frames shorter than the luminance plane; for example, 640x480 needs at least
        // 307200 bytes.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return;
        }
        // Set before posting. decode clears it only when the frame held no code, so after a hit no
        // further frame is queued.
        decoding = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, width, height);
            }
        });
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // The crop covers the whole frame, unmirrored, in landscape layout.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Clears the reader's state after every attempt, hit or miss.
            reader.reset();
        }
        if (result == null) {
            decoding = false;
            return;
        }
        final String text = result.getText();
        // setResult and finish run on the main thread through mainHandler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onDecoded(text);
            }
        });
    }

    private void onDecoded(String text) {
        // Guards against a result that arrives after a camera failure has already finished the
        // screen.
        if (done) {
            return;
        }
        done = true;
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CONTENT, text);
        setResult(RESULT_CODE_SCAN, intent);
        finish();
    }
}
