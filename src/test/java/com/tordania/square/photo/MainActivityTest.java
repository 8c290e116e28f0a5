/*
 * Drives MainActivity under Robolectric through one test in a fixed order. The launcher intent
 * must resolve to MainActivity, the photo button must ask for an image pick, and a picked file
 * must open EditorActivity carrying that file. The more-apps button must then open PromoWall. Each
 * step takes the next started activity from the same ShadowActivity, so the checks rely on this
 * order.
 */
package com.tordania.square.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.tordania.square.photo.promotion.PromoWall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheEditorWithThePickedPhotoAndThePromoWall() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.tordania.square.photo");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its buttons exist and
        // accept clicks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(main);

        main.findViewById(R.id.btn_photo).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        File photo = EditorActivityTest.writePhoto(64, 48, 0);
        // Hands the result to the activity as if the pick had returned. The shadow pairs it with
        // the started request by that request's intent.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), editor.getParcelableExtra("imageUri"));
        assertEquals(photo.getPath(), editor.getStringExtra("selectedImagePath"));

        main.findViewById(R.id.btn_more_apps).performClick();
        // The editor intent was already taken off the queue, so the next started activity is the
        // one from this click.
        assertEquals(PromoWall.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
