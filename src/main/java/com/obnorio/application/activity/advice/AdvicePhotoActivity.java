/*
 * Shows one advice picture full-size in a gesture-enabled image view and offers a menu action that
 * copies it into the device's media store. The Advice arrives serialized in the intent extras
 * under the key advice. Its picture path is read twice: once into a Bitmap kept for saving, once
 * into a Drawable for display.
 */
package com.obnorio.application.activity.advice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.obnorio.application.R;
import com.obnorio.application.model.Advice;
import com.obnorio.application.ui.BaseActivity;
import com.obnorio.application.ui.ToastHelper;
import com.polites.android.GestureImageView;

import java.io.File;

public class AdvicePhotoActivity extends BaseActivity {

    private Advice advice;
    private Bitmap photo;

    private void loadPhoto() {
        File file = new File(advice.picture);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoded bitmap is used only by the save action; the view gets its own drawable
        // loaded from the same path.
        photo = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        GestureImageView imgAdvice = findViewById(R.id.advice_photo);
        imgAdvice.setImageDrawable(
                Drawable.createFromPath(advice.picture)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_photo);
        setTitle(R.string.photo);

        advice = (Advice) getIntent().getExtras().getSerializable("advice");

        loadPhoto();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem mi = menu.add(R.string.save);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The advice date becomes the image title and its message becomes the description
                // of the gallery entry.
                MediaStore.Images.Media.insertImage(getContentResolver(), photo, advice.date,
                        advice.message);
                ToastHelper.show(AdvicePhotoActivity.this, R.string.picture_saved, getLayoutInflater(), true, Toast.LENGTH_SHORT);
                return false;
            }
        });
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (photo != null) {
            // Recycling frees the full-size bitmap's pixels, and clearing the field guards against
            // recycling it a second time.
            photo.recycle();
            photo = null;
        }
        super.onDestroy();
    }

}
