/*
 * Shows a prescription's full picture in a zoomable GestureImageView and lets the user save it to
 * the device gallery. The prescription arrives as a serializable extra from the details screen.
 * loadPhoto decodes the file into photoBitmap, which is used only by the save action, while the
 * view gets its own drawable read from the same path. onDestroy recycles the kept bitmap.
 */
package com.obnorio.application.activity.prescription;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.obnorio.application.R;
import com.obnorio.application.model.Prescription;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.polites.android.GestureImageView;

import java.io.File;

public class PrescriptionPhotoActivity extends BaseActivity {

	private Bitmap photoBitmap;
	private Prescription prescription;

	/**
	 * The file is read twice: once decoded at full size with default options into photoBitmap, and
	 * once as a drawable for the view.
	 */
	private void loadPhoto() {
		File file = new File(prescription.picture);
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    this.photoBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		GestureImageView imageView = findViewById(R.id.prescription_photo);

		imageView.setImageDrawable(Drawable.createFromPath(prescription.picture));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescription_photo);
		this.setTitle(R.string.photo);
		Bundle extras = getIntent().getExtras();
		// Expects the "prescription" serializable put by PrescriptionDetailsActivity. The picture
		// path is taken from this copy.
		prescription = (Prescription) extras.getSerializable("prescription");
		loadPhoto();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(R.string.save);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem _item) {
            	// The prescription date string becomes the image title and the message its
            	// description. The toast is shown only when the gallery took the picture.
            	if (MediaStore.Images.Media.insertImage(getContentResolver(), photoBitmap, prescription.date, prescription.message) != null) {
            		ToastHelper.show(PrescriptionPhotoActivity.this, R.string.picture_saved, getLayoutInflater(), true, Toast.LENGTH_SHORT);
            	}
                // Returning false leaves the click unconsumed for further menu handling.
                return false;
            }

        });

        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected void onDestroy() {
        if (photoBitmap != null) {
        	this.photoBitmap.recycle();
        	// Setting the field to null keeps anything later from touching the recycled bitmap.
        	this.photoBitmap = null;
		}

        super.onDestroy();
    }
}
