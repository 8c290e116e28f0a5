/*
 * Robolectric tests that open EditorActivity with an Intent carrying the same two extras
 * MainActivity sends, using JPEG photos generated for each test, and check what the editor shows,
 * saves and shares. The static helpers build a photo, start the editor with or without the storage
 * permissions, read a view's bitmap, drain the main looper and fake a one-finger gesture. Tests
 * call idle() wherever the expected result depends on work posted to the main thread, such as ad
 * callbacks, dialog button actions and interstitial closing.
 */
package com.tordania.square.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.tordania.square.photo.helper.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    /**
     * editor() grants both together, and the tests use them as the names in the faked permission
     * results.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * a JPEG photo, red on the left half and blue on the right, green growing to the right, with the
     * EXIF orientation given (0 for none)
     */
    static File writePhoto(int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            // Integer colour math: with width 64, column 10 is red with green 39, and column 40,
            // past the middle at 32, is blue with green 159.
            int colour = x < width / 2 ? Color.rgb(255, x * 255 / width, 0) : Color.rgb(0, x * 255 / width, 255);
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, colour);
            }
        }
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 shifts colours slightly, so the colour checks below use ranges
            // rather than exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The EXIF tag is written into the finished file, so this has to come after the compress.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    static ActivityController<EditorActivity> editor(File photo, boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Without this call the editor starts with no storage permission.
            shadowOf(app).grantPermissions(STORAGE);
        }
        Intent intent = new Intent(app, EditorActivity.class)
                .putExtra("imageUri", Uri.fromFile(photo))
                .putExtra("selectedImagePath", photo.getPath());
        // setup() takes the activity through create, start and resume, so the returned controller
        // already holds a shown editor.
        return Robolectric.buildActivity(EditorActivity.class, intent).setup();
    }

    static Bitmap shown(ImageView view) {
        // The cast needs the view to hold a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * a finger put down at fromX, moved to toX and lifted: a tap where the two are the same
     */
    static void touch(View view, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        // All three events share one down time, so the view sees one gesture; equal x values make
        // it a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void asksForStoragePermissionsAndSetsUpOnceBothAreGranted() throws Exception {
        // From Android 13, which always denies them, the editor sets up without asking
        EditorActivity unasked = editor(writePhoto(64, 48, 0), false).get();
        // On the default SDK with nothing granted, no request is made and the blurred background
        // is already showing.
        assertNull(shadowOf(unasked).getLastRequestedPermission());
        assertEquals(unasked.blurredBmp1, shown(unasked.backgroundImage));

        // Lowering SDK_INT to API 32 makes the editor ask for the permissions before loading.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        EditorActivity editor = editor(writePhoto(64, 48, 0), false).get();
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        // Nothing is loaded until the answer arrives.
        assertNull(editor.squareImage);

        // Request code 0 matches the one asserted above.
        editor.onRequestPermissionsResult(0, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(editor.blurredBmp1, shown(editor.backgroundImage));
    }

    @Test
    public void aDenialPointsToTheSettingsOrAsksAgainThroughTheRationaleDialog() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        EditorActivity editor = editor(writePhoto(64, 48, 0), false).get();
        // One denied permission out of two is enough to count as a denial.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};

        // No rationale wanted, as after "don't ask again": not asked again, but pointed to the app's settings
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        editor.onRequestPermissionsResult(0, STORAGE, denied);
        // The same object means no new request was made.
        assertSame(asked, shadowOf(editor).getLastRequestedPermission());
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", settings.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Drains the activities started earlier, so the check below sees only the one started by
        // the Settings button.
        while (shadowOf(editor).getNextStartedActivity() != null) {
            // the permission requests that came before
        }
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() runs anything the click posted.
        idle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(editor).getNextStartedActivity().getAction());

        // A rationale wanted: its dialog first; Ok asks again, Cancel closes
        shadowOf(editor.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // With the rationale flag now set for the read permission, the same denial is expected to
        // show the rationale dialog instead.
        editor.onRequestPermissionsResult(0, STORAGE, denied);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.permission_have_to), shadowOf(rationale).getTitle().toString());
        assertEquals("Ok", rationale.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Cancel is the negative button; the assertion below expects it to finish the editor.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aPhotoThatCantBeOpenedClosesTheEditorWithAMessage() throws Exception {
        // An empty file named .jpg, which cannot be decoded as an image.
        File notAPhoto = File.createTempFile("photo", ".jpg");
        EditorActivity editor = editor(notAPhoto, true).get();
        assertTrue(editor.isFinishing());
        assertTrue(ShadowToast.showedToast(editor.getString(R.string.messageNotOpened)));
    }

    @Test
    public void opensThePhotoOnABlurredSquareWithTheTutorial() throws Exception {
        EditorActivity editor = editor(writePhoto(640, 480, 0), true).get();
        Bitmap background = shown(editor.backgroundImage);
        // The background is a square as wide as the screen.
        assertEquals(editor.ScreenWidth, background.getWidth());
        assertEquals(editor.ScreenWidth, background.getHeight());
        // The background is expected to differ from the plain square.
        assertFalse(background.sameAs(editor.squareImage));
        Bitmap front = shown(editor.frontImage);
        assertEquals(editor.ScreenWidth, front.getWidth());
        // 640 by 480 is 4:3, so the front is as wide as the screen and three quarters as tall.
        assertEquals(editor.ScreenWidth * 3 / 4, front.getHeight());
        assertEquals(View.VISIBLE, editor.TutorialLayout.getVisibility());
    }

    @Test
    public void aTapHidesTheTutorialForGood() throws Exception {
        File photo = writePhoto(64, 48, 0);
        EditorActivity editor = editor(photo, true).get();
        editor.TutorialLayout.performClick();
        assertEquals(View.GONE, editor.TutorialLayout.getVisibility());
        // A second editor in the same test starts with the tutorial gone, so the dismissal is
        // stored outside the activity.
        assertEquals(View.GONE, editor(photo, true).get().TutorialLayout.getVisibility());
    }

    @Test
    public void theBlurButtonCyclesBlur2MosaicAndBlur1() throws Exception {
        EditorActivity editor = editor(writePhoto(64, 48, 0), true).get();
        // Expected after the first, second and third click; the cycle starts at blur1 and comes
        // back to it.
        Bitmap[] backgrounds = {editor.blurredBmp2, editor.pixelatedBmp, editor.blurredBmp1};
        int[] icons = {R.drawable.blur2, R.drawable.mosaic, R.drawable.blur1};
        for (int i = 0; i < 3; i++) {
            editor.btnBlurMozaic.performClick();
            assertEquals(backgrounds[i], shown(editor.backgroundImage));
            assertEquals(icons[i], shadowOf(editor.btnBlurMozaic.getDrawable()).getCreatedFromResId());
        }
        // Mosaic blocks are 20 pixels wide
        Bitmap mosaic = editor.pixelatedBmp;
        // x 1 and x 18 fall in the block from 0 to 19 (18 / 20 is 0), and x 21 falls in the next
        // one (21 / 20 is 1).
        assertEquals(mosaic.getPixel(1, 1), mosaic.getPixel(18, 18));
        assertNotEquals(mosaic.getPixel(18, 18), mosaic.getPixel(21, 18));
    }

    @Test
    public void eachFamilyButtonOpensItsItemsAndBackReturns() throws Exception {
        EditorActivity editor = editor(writePhoto(64, 48, 0), true).get();
        ImageView[] buttons = {editor.btnColors, editor.btnPatterns, editor.btnTextures};
        // ItemsAdapter's prefixes with number 0, the first item of each family.
        String[] firstItems = {"ccolor0", "pattern0", "texture_0"};
        for (int i = 0; i < 3; i++) {
            buttons[i].performClick();
            idle();
            assertEquals(View.GONE, editor.menu1.getVisibility());
            assertEquals(View.VISIBLE, editor.menu2.getVisibility());
            // Every item gets a child at once, not only the visible ones.
            assertEquals(editor.bgsListview.getAdapter().getCount(), editor.bgsListview.getChildCount());
            int first = editor.getResources().getIdentifier(firstItems[i], "drawable", editor.getPackageName());
            assertEquals(first, shadowOf(((ImageView) editor.bgsListview.getChildAt(0)).getDrawable()).getCreatedFromResId());
            View second = editor.bgsListview.getChildAt(1);
            // Children sit side by side without overlap.
            assertTrue(second.getLeft() >= editor.bgsListview.getChildAt(0).getRight());

            editor.btnBackMenu.performClick();
            assertEquals(View.VISIBLE, editor.menu1.getVisibility());
            assertEquals(View.GONE, editor.menu2.getVisibility());
        }
        // A drag scrolls the items sideways
        editor.btnColors.performClick();
        idle();
        // A drag from x 150 to 50 scrolls the row left, so the first child starts left of 0; this
        // needs the colour row to be wider than the list.
        touch(editor.bgsListview, 150, 50, 5);
        idle();
        assertTrue(editor.bgsListview.getChildAt(0).getLeft() < 0);
    }

    @Test
    public void aTappedItemBecomesTheBackground() throws Exception {
        EditorActivity editor = editor(writePhoto(64, 48, 0), true).get();
        // Moving off blur1 first lets the checks below show that picking a background resets the
        // cycle.
        editor.btnBlurMozaic.performClick();

        editor.btnColors.performClick();
        idle();
        View item = editor.bgsListview.getChildAt(1);
        // A tap five pixels inside the second child, so it reports position 1 and the ccolor1
        // drawable is expected.
        touch(editor.bgsListview, item.getLeft() + 5, item.getLeft() + 5, 5);
        int colour = BitmapFactory.decodeResource(editor.getResources(), R.drawable.ccolor1).getPixel(0, 0);
        assertEquals(colour, shown(editor.backgroundImage).getPixel(5, 5));
        assertEquals(R.drawable.blur1, shadowOf(editor.btnBlurMozaic.getDrawable()).getCreatedFromResId());
        editor.btnBlurMozaic.performClick();
        // With the blur1 icon showing, the next click brings back blurredBmp1 rather than going on
        // to blur2.
        assertEquals(editor.blurredBmp1, shown(editor.backgroundImage));

        editor.btnBackMenu.performClick();
        editor.btnPatterns.performClick();
        idle();
        // x 1 lies in the first child, so pattern0 is the tapped item.
        touch(editor.bgsListview, 1, 1, 1);
        Bitmap tile = BitmapFactory.decodeResource(editor.getResources(), R.drawable.pattern0);
        Bitmap pattern = shown(editor.backgroundImage);
        // The tile repeats, with its see-through corners
        assertEquals(0, Color.alpha(pattern.getPixel(tile.getWidth(), 0)));
        assertEquals(255, Color.alpha(pattern.getPixel(tile.getWidth() * 3 / 2, tile.getHeight() / 2)));

        editor.btnBackMenu.performClick();
        editor.btnTextures.performClick();
        idle();
        touch(editor.bgsListview, 1, 1, 1);
        colour = BitmapFactory.decodeResource(editor.getResources(), R.drawable.texture_0).getPixel(0, 0);
        assertEquals(colour, shown(editor.backgroundImage).getPixel(5, 5));
    }

    @Test
    public void saveWritesTheSquareIntoPicturesAndShowsTheInterstitial() throws Exception {
        EditorActivity editor = editor(writePhoto(64, 48, 0), true).get();
        idle();
        // The expected location is the public Pictures folder plus a subfolder named after the
        // app.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), editor.getString(R.string.app_name));
        editor.saveButton.performClick();
        editor.saveButton.performClick();
        File[] saved = folder.listFiles();
        // Two quick saves must give two files, not one overwritten file.
        assertEquals(2, saved.length);
        // Either file will do, as listFiles gives no order and both hold the same picture.
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(editor.ScreenWidth, picture.getWidth());
        assertNotEquals(0, Color.alpha(picture.getPixel(2, 2)));
        assertTrue(ShadowToast.showedToast(editor.getString(R.string.messageSaved)));

        // The SaveShare interstitial closes, and the screen stays
        idle();
        assertFalse(editor.isFinishing());
    }

    @Test
    public void shareOpensAChooserWithTheSquareThenTheInterstitial() throws Exception {
        EditorActivity editor = editor(writePhoto(64, 48, 0), true).get();
        idle();
        editor.shareButton.performClick();
        // The share goes out as a chooser started for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream extra has to open through the content resolver and decode at screen width.
        try (InputStream stream = editor.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(editor.ScreenWidth, BitmapFactory.decodeStream(stream).getWidth());
        }

        // The SaveShare interstitial takes the loaded one, so Back closes at once
        shadowOf(editor).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, null);
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backAsksFirstWhenThereAreUnsavedChangesThenClosesWithTheInterstitial() throws Exception {
        EditorActivity editor = editor(writePhoto(64, 48, 0), true).get();
        idle();
        // One blur change counts as an unsaved change.
        editor.btnBlurMozaic.performClick();

        editor.onBackPressed();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_no).performClick();
        // No closes the dialog and keeps the editor open.
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        ((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_yes).performClick();
        // Yes is followed by the interstitial, whose closing finishes the editor once the looper
        // runs.
        idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backWithoutChangesClosesWhenTheInterstitialCloses() throws Exception {
        EditorActivity editor = editor(writePhoto(64, 48, 0), true).get();
        idle();
        editor.onBackPressed();
        // Finishing waits for the interstitial to close, which happens only when the looper runs.
        assertFalse(editor.isFinishing());
        idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theBannerLandsInItsHolderAndFollowsTheScreen() throws Exception {
        ActivityController<EditorActivity> controller = editor(writePhoto(64, 48, 0), true);
        EditorActivity editor = controller.get();
        idle();
        View holder = editor.findViewById(R.id.banner);
        // idle() has let the banner's load callback run, after which its holder is visible with
        // the banner inside.
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(editor.Banner, ((android.view.ViewGroup) holder).getChildAt(0));
        // Pausing, resuming and destroying the activity are each expected to reach the banner.
        controller.pause();
        assertTrue(editor.Banner.isPaused());
        controller.resume();
        assertFalse(editor.Banner.isPaused());
        controller.pause().stop().destroy();
        assertTrue(editor.Banner.isDestroyed());
    }

    @Test
    public void photosAreDecodedCroppedAndScaledToTheScreenWidth() throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // {width, height, sample size for 1080}: landscape, portrait, square, smaller than asked
        for (int[] c : new int[][]{{4000, 3000, 3}, {3000, 4000, 3}, {2200, 2200, 2}, {1000, 700, 1}}) {
            options.outWidth = c[0];
            options.outHeight = c[1];
            // The last argument is 0 here; both orientations of 4000 by 3000 must give the same
            // size, and a source smaller than the target gives 1.
            assertEquals(c[2], EditorActivity.calculateInSampleSize(options, 1080, 1080, 0));
        }
        EditorActivity editor = editor(writePhoto(64, 48, 0), true).get();
        assertTrue(editor.isPowerOfTwo(1) && editor.isPowerOfTwo(8));
        // 0 and negative numbers are not powers of two.
        assertFalse(editor.isPowerOfTwo(12) || editor.isPowerOfTwo(0) || editor.isPowerOfTwo(-4));

        int width = editor.ScreenWidth;
        // The method is private, so the test reaches it by reflection.
        Method decode = EditorActivity.class.getDeclaredMethod("returnScaledResource", Uri.class, float.class);
        decode.setAccessible(true);

        // A sample size of 3 rounds up to 4; a source smaller than the screen keeps its plain size
        File large = writePhoto(width * 3, width * 9 / 4, 0);
        // With a 1080-pixel screen, a source 3240 wide is decoded 810 wide.
        assertEquals(width * 3 / 4, ((Bitmap) decode.invoke(editor, Uri.fromFile(large), 0f)).getWidth());
        File small = writePhoto(width / 2, width / 4, 0);
        assertEquals(width / 2, ((Bitmap) decode.invoke(editor, Uri.fromFile(small), 0f)).getWidth());

        // {source width, height, EXIF orientation, front width, front height}
        int[][] cases = {{640, 480, 0, width, width * 3 / 4}, {480, 640, 0, width * 3 / 4, width},
                {400, 400, 0, width * 3 / 4, width * 3 / 4}, {640, 480, ExifInterface.ORIENTATION_ROTATE_90, width * 3 / 4, width}};
        for (int[] c : cases) {
            File photo = writePhoto(c[0], c[1], c[2]);
            // Both methods are expected to read the EXIF rotation from selectedImagePath, so it is
            // pointed at each photo in turn.
            editor.selectedImagePath = photo.getPath();
            Bitmap square = editor.cropBitmap(Uri.fromFile(photo));
            // The square is always screen-sized, whatever the shape of the source.
            assertEquals(width, square.getWidth());
            assertEquals(width, square.getHeight());
            Bitmap front = editor.scaleFrontImage(Uri.fromFile(photo));
            assertEquals(c[3], front.getWidth());
            assertEquals(c[4], front.getHeight());
        }
        // The square is the photo's centre, turned by its EXIF rotation: red on top after 90 degrees
        File turned = writePhoto(640, 480, ExifInterface.ORIENTATION_ROTATE_90);
        editor.selectedImagePath = turned.getPath();
        Bitmap square = editor.cropBitmap(Uri.fromFile(turned));
        // A point in the middle, an eighth of the way down: after a 90-degree clockwise turn, the
        // photo's red left edge becomes the top.
        int top = square.getPixel(width / 2, width / 8);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
    }
}
