/*
 * Hands picture taking to the device's camera app, which writes into a new file in the app folder
 * through a FileProvider URI. When the camera app returns, the file's path goes back to the caller
 * only if the file has content.
 */
package com.ralsadex.medidor.cameraview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import com.ralsadex.lib.Utiles;

import java.io.File;

/**
 * Takes one picture with the device's camera app into a file of the app and returns its path as
 * extra "Filename" with RESULT_OK.
 */
public class PhotoActivity extends AppCompatActivity {
    private static final int CAPTURE = 1;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the capture is already running, so only the target file is restored and
        // the camera app is not started again.
        if (savedInstanceState != null) {
            file = new File(savedInstanceState.getString("file"));
        } else {
            // The current time in milliseconds keeps each photo's name distinct.
            file = new File(Utiles.getFolder(this), "foto_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The camera app needs write permission on the URI to store the picture there.
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivityForResult(capture, CAPTURE);
            } catch (Exception e) {
                Utiles.showMessage(this, "No hay cámara disponible");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("file", file.getPath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing or empty file has length 0, so a cancelled or failed capture sets no result
        // and the caller gets RESULT_CANCELED.
        if (requestCode == CAPTURE && resultCode == RESULT_OK && file.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra("Filename", file.getPath()));
        }
        finish();
    }
}
