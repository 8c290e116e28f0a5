/*
 * Start screen with two buttons: one opens the system picker over the external image collection,
 * the other opens PromoWall. A picked image goes on to EditorActivity as two extras: its content
 * Uri under "imageUri", and a file path looked up in the media store under "selectedImagePath".
 */
package com.tordania.square.photo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.tordania.square.photo.promotion.PromoWall;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Request code that links the picker's answer to onActivityResult; results that carry any
     * other code are ignored there.
     */
    static final int PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_photo).setOnClickListener(this);
        findViewById(R.id.btn_more_apps).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only two views use this listener, so every click that is not on btn_photo is the
        // more-apps button.
        if (view.getId() == R.id.btn_photo) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
        } else {
            startActivity(new Intent(this, PromoWall.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or an answer without a Uri, starts nothing and leaves this screen
        // showing.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent editor = new Intent(this, EditorActivity.class);
            editor.putExtra("imageUri", data.getData());
            editor.putExtra("selectedImagePath", getPath(data.getData()));
            startActivity(editor);
        }
    }

    /**
     * the picked photo's file path, which the editor reads the EXIF rotation from; never null
     */
    private String getPath(Uri uri) {
        // Default kept when the media store gives no cursor, no row or a null DATA value, as for a
        // file Uri.
        String path = uri.getPath();
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path != null ? path : "";
    }
}
