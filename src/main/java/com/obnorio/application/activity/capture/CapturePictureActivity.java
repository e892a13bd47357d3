package com.obnorio.application.activity.capture;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import com.obnorio.application.util.AppUtils;

import java.io.File;

/**
 * Launches the camera app to write a photo into a file it creates, then returns the file's
 * absolute path under "picture_uri" and finishes.
 */
public class CapturePictureActivity extends Activity {

    private final String TAG = CapturePictureActivity.class.getSimpleName();

    private final int requestCode = 1234;

    private File pictureFile;

    /**
     * Called when the activity receives a result.
     *
     * @param requestCode the request code.
     * @param resultCode the result code.
     * @param data the result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, a cancel or a failure deletes the prepared file, so no empty
        // picture is left behind; the caller then gets no result data.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            Intent resultData = new Intent();

            resultData.putExtra("picture_uri", this.pictureFile.getAbsolutePath());
            setResult(Activity.RESULT_OK, resultData);
        } else {
            this.pictureFile.delete();
        }

        finish();
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState the saved bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a first launch, so the camera is started only once; a restored
        // instance takes back the path saved in onSaveInstanceState and waits for the camera's
        // result.
        if (savedInstanceState == null) {
            try {
                this.pictureFile = AppUtils.createPictureFile(this, getIntent().getStringExtra("directory"));

                // Reset the VM policy so a file:// URI can be handed to the camera app
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes straight into this file, so the returned intent data is
                // never read; the path kept in pictureFile is the result.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.pictureFile));

                startActivityForResult(cameraIntent, this.requestCode);
            } catch (Exception e) {
                // If creating the file or starting the camera throws, the activity stays open with
                // no result and pictureFile may still be null.
                Log.e(this.TAG, e.getMessage(), e);
            }
        } else if (savedInstanceState.getString("picture_uri") != null) {
            // After recreation, the camera's result still comes to onActivityResult.
            this.pictureFile = new File(savedInstanceState.getString("picture_uri"));
        }
    }

    /**
     * Called when the instance state is saved.
     *
     * @param outState the out state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the path so that it survives the activity being destroyed while the camera app is
        // in the foreground; there is none when the file could not be created.
        if (this.pictureFile != null) {
            outState.putString("picture_uri", this.pictureFile.getAbsolutePath());
        }

        super.onSaveInstanceState(outState);
    }

}
