/*
 * Scans one code from the camera preview and returns it. The camera is opened in onResume and
 * released in onPause, while the preview surface arrives through the holder callbacks. Preview
 * starts once both the camera and the holder exist, from whichever of onResume or surfaceCreated
 * comes second. Each frame goes to onPreviewFrame, which tries a decode and, on success, returns
 * the text in a play-services Barcode and finishes.
 */
package com.ralsadex.medidor.barcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralsadex.lib.Utiles;
import com.ralsadex.medidor.Utils;

/**
 * Shows the camera preview and decodes its frames with ZXing. The first code read goes back with
 * result CommonStatusCodes.SUCCESS and the Parcelable extra "Barcode".
 */
@SuppressWarnings("deprecation")
public class BarcodeCaptureActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * One reader is reused for every frame; resetting it after each attempt clears its state.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utiles.setActivityTitle(this, "Código de Medidor");
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open returns null when there is no back-facing camera. The next call then
            // throws and lands in the same catch, which shows a message and closes the screen.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            if (holder != null) startPreview();
        } catch (Exception e) {
            Utiles.showMessage(this, "No se pudo abrir la cámara");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera.
            // Releasing also frees the camera for other apps.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Utils.debug("Barcode", "Error preview: " + e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Uses the first width×height bytes of the frame, the luminance plane of the default NV21
        // preview format, as the grey image to decode.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // decodeWithState throws when the frame holds no readable code.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Barcode barcode = new Barcode();
            barcode.displayValue = result.getText();
            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
            finish();
        } catch (Exception e) {
            // no code in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so that a later onResume does not start the preview on a destroyed surface.
        holder = null;
    }
}
