/*
 * Composes a square photo: the picked image, scaled to fit, sits over a square background that can
 * switch between blurred or pixelated copies of the image, solid colors, tiled patterns and
 * textures, and the composite can be saved or shared. On API 23 to 32, setup waits for storage
 * permission. initAll then measures the screen, binds the views, decodes the image from the
 * intent's Uri and precomputes three filtered backgrounds with GPUImage. ScreenWidth is the shared
 * size unit, so the holder and every background are ScreenWidth pixels square. secondMenuState
 * picks what a list tap draws, and _ChangesMade decides whether back asks to confirm.
 */
package com.tordania.square.photo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.tordania.square.photo.adapters.ItemsAdapter;
import com.tordania.square.photo.customComponents.HorizontalListView;
import com.tordania.square.photo.gpuimage.GPUImage;
import com.tordania.square.photo.gpuimage.GPUImageGaussianBlurFilter;
import com.tordania.square.photo.gpuimage.GPUImagePixelationFilter;
import com.tordania.square.photo.helper.CustomDialog;
import com.tordania.square.photo.helper.Helper;
import com.tordania.square.photo.helper.ThaliaAdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EditorActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface {
    //Permissions requested at runtime and their request code
    private static String[] PERMISSION_LIST = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Request code sent with PERMISSION_LIST. onRequestPermissionsResult acts only on results that
     * carry this code.
     */
    private static int PERMISSION_REQUEST = 0;

    //UI elements needed in the main activity
    LinearLayout containerRoot;
    LinearLayout menuRoot;
    /**
     * menu1 and menu2 are shown one at a time: openSecondMenu hides menu1 and shows menu2, and
     * openFirstMenu reverses it.
     */
    LinearLayout menu1;
    LinearLayout menu2;
    ImageView shareButton;
    /**
     * Holds the background and front image views. initializeViews sizes it to ScreenWidth by
     * ScreenWidth, and its drawing is what share captures and what save is given.
     */
    RelativeLayout Content_Holder;
    ImageView btnBackMenu;
    ImageView btnColors;
    ImageView btnPatterns;
    ImageView btnTextures;
    /**
     * Cycles the background effect. Its icon is swapped to blur1, blur2 or mosaic to match
     * blurMozaicState.
     */
    ImageView btnBlurMozaic;
    /**
     * Shows the current background: one of the filtered copies of squareImage, or a bitmap built
     * from a color, pattern or texture drawable.
     */
    ImageView backgroundImage;
    /**
     * Shows scaledImage, the whole picked image fitted inside the square.
     */
    ImageView frontImage;
    ImageView saveButton;
    /**
     * Item list of the second menu. Its adapter is swapped to match secondMenuState.
     */
    HorizontalListView bgsListview;

    //layout for the tutorial
    RelativeLayout TutorialLayout;
    /**
     * Preferences file named after the app name string. Here it holds only the tutorial flag.
     */
    SharedPreferences tutorialPrefs;
    public static String TUTORIAL_PREF = "TUTORIAL_ON";
    /**
     * Loaded from TUTORIAL_PREF with a default of true, so the overlay shows on every launch until
     * it is tapped once.
     */
    boolean tutorialOn;
    SharedPreferences.Editor tutorialPrefsEditor;

    //required flag check if image was changed
    boolean _ChangesMade = false;

    //GPU filter
    GPUImage gpuImage;
    //different forms of bitmap after filter and size transformation
    Bitmap blurredBmp1, blurredBmp2, pixelatedBmp;

    //flag to determine which state of the background effect is on (blur 1, 2 or pixelated)
    private int blurMozaicState = 0;
    static final int NONE = 0;

    //bitmap images used in main activity view
    Bitmap scaledImage;
    /**
     * Center square of the picked image, ScreenWidth pixels on a side and turned by its EXIF
     * orientation. It is the source of all three filtered backgrounds.
     */
    Bitmap squareImage;

    //banner view
    AdView Banner;
    /**
     * Container the banner is added to once it loads. It stays null until initializeViews runs.
     */
    private RelativeLayout BannerLayout;

    //flag to determine what is the current second menu (colors, patterns or textures) - for dynamically setting the content of the listview
    private int secondMenuState = 0;

    int ScreenWidth;//Dimension of the screen after the graphics is loaded
    /**
     * Holds 77% of the display height, or the display width if that is larger after the swap in
     * initAll. It is used only as a size threshold when decoding.
     */
    int ScreenHeight;
    //listview adapters containing items of the corresponding group
    private BaseAdapter colorsAdapter;
    private BaseAdapter patternsAdapter;
    /**
     * Each adapter is built once with group index 0, 1 or 2, the same values secondMenuState uses.
     */
    private BaseAdapter texturesAdapter;

	// loading graphics for the top image
	String selectedImagePath;

    //nominal size of the square image
    int squareImageDimension = 1080;

    int mode = NONE;

    //result of the exit confirmation dialog (1 means exit)
    public static int DIALOG_RESULT = 0;

    boolean cmsShouldExit = false;

    /**
     * Handles the answer to the storage request: it initializes the editor when both permissions
     * are granted and asks again or points to settings when one is denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // Expects one result per entry of PERMISSION_LIST. An empty result, such as from an
            // interrupted request, falls through both checks and does nothing. A denial asks
            // again through the rationale dialog.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                // After a denial, neither permission needs a rationale once the user has chosen
                // not to be asked again. The only way forward is then the system app details
                // screen, which the Settings button opens.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_have_to));
                    // Opens this app's details page in a new task that is kept out of history and
                    // recents. The editor itself stays uninitialized.
                    builder.setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent();
                            i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            i.addCategory("android.intent.category.DEFAULT");
                            i.setData(Uri.parse("package:" + getPackageName()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(i);
                        }
                    });
                    // Ok only closes the dialog and nothing is requested again, so the editor
                    // stays uninitialized until it is started anew.
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    // A rationale is still allowed here, so requestPermissions shows its
                    // explanation dialog before asking again.
                    requestPermissions();
                }

                // Returning keeps the grant branch below from running after a denial.
                return;
            }
            // This is reached only when neither result was denied, so with two results both are
            // granted here.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Log.v("PERMISSION_TEST", "wams instantiate 1");
                initAll();
            }
        }
    }
    /**
     * Asks for both storage permissions. The request goes out directly when no rationale is due,
     * or else after a non-cancelable explanation dialog.
     */
    private void requestPermissions() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(EditorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(EditorActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(EditorActivity.this, PERMISSION_LIST, PERMISSION_REQUEST);
        }else{
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle(getString(R.string.permission_have_to));
            builder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(EditorActivity.this, PERMISSION_LIST, PERMISSION_REQUEST);
                }
            });
            builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Declining ends the editor, because nothing in it can be built without the
                    // decoded image.
                    finish();
                }
            });
            final AlertDialog dialog2 = builder2.create();
            // Non-cancelable, so a back press or an outside tap cannot close it without a choice.
            dialog2.setCancelable(false);
            dialog2.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_editor);
        // Below API 23 permissions are granted at install time, and from API 33 on these two are
        // always denied, so initialization runs immediately. In between, views and bitmaps stay
        // unset until permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)) {

                requestPermissions();
            }else{
                initAll();
            }
        }else {
            initAll();
        }

        // The banner is requested on every path, even while permission is pending. bannerLoaded
        // attaches it only once BannerLayout exists.
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);
    }
    /**
     * Order matters here. ScreenWidth must be set before initializeViews, which sizes the holder
     * from it, and before cropBitmap and scaleFrontImage, which scale to it.
     */
    private void initAll(){
        //Metrics of the screen dimension
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenWidth = metrics.widthPixels;
        // Example: a 1080 by 2340 portrait display gives ScreenHeight = floor(2340 * 0.77) = 1801
        // and ScreenWidth = 1080.
        ScreenHeight = (int) Math.floor(metrics.heightPixels*0.77f);
        // In landscape, e.g. 2340 by 1080 gives 2340 and 831, and the swap makes ScreenWidth 831,
        // the smaller value, so the square fits the short side.
        if(ScreenHeight<ScreenWidth){
            int t = ScreenHeight;
            ScreenHeight = ScreenWidth;
            ScreenWidth = t;
        }
        Log.v("SCRDIM",ScreenWidth+" x "+ScreenHeight);
    	//Setting the XML elements to variables in the program.
        initializeViews();

    	//setting up the image (background image and top image)
    	Intent intent = this.getIntent();
    	// File path of the picked image, used only to read its EXIF orientation. The pixels come
    	// from imageUri.
    	selectedImagePath = intent.getStringExtra("selectedImagePath");
        intent.getIntExtra("requestCode",1);

        // The image is read through this Uri four times: two decode passes for the square and two
        // for the front image.
        Uri imageUri = intent.getParcelableExtra("imageUri");
        try {
            //create a square version of the selected image
            squareImage = cropBitmap(imageUri);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.messageNotOpened), Toast.LENGTH_SHORT).show();
            // Nothing else can be built without squareImage, so the editor closes after the
            // message, and return skips the rest of setup.
            finish();
            return;
        }

        //scaled image, shown as the top image
        scaledImage = scaleFrontImage(imageUri);

        //GPU image library filters
        gpuImage = new GPUImage(this);
        // Each filter is set in turn on the one GPUImage and applied to squareImage. This yields
        // three backgrounds computed once here, so switching effects later does no filtering.
        GPUImageGaussianBlurFilter filter = new GPUImageGaussianBlurFilter(2.5f);
        GPUImageGaussianBlurFilter filter2 = new GPUImageGaussianBlurFilter(4.5f);
        GPUImagePixelationFilter filter3 = new GPUImagePixelationFilter(-20);
        gpuImage.setFilter(filter);
        blurredBmp1 = gpuImage.getBitmapWithFilterApplied(squareImage);
        gpuImage.setFilter(filter2);
        blurredBmp2 = gpuImage.getBitmapWithFilterApplied(squareImage);
        gpuImage.setFilter(filter3);
        pixelatedBmp = gpuImage.getBitmapWithFilterApplied(squareImage);

        // blurredBmp1 is shown first, matching the starting blurMozaicState of 0.
        backgroundImage.setImageBitmap(blurredBmp1);
    	frontImage.setImageBitmap(scaledImage);

        //Tutorial display handling
        tutorialPrefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        tutorialOn = tutorialPrefs.getBoolean(TUTORIAL_PREF, true);
        tutorialPrefsEditor = tutorialPrefs.edit();

        if (tutorialOn) {
            TutorialLayout.setVisibility(View.VISIBLE);
        }else{
            TutorialLayout.setVisibility(View.GONE);
        }
    }

    /**
     * responsible for declaring the UI elements needed in the main activity
     */
    private void initializeViews(){
        // BannerLayout is bound only here, so it stays null until initAll runs.
        BannerLayout = findViewById(R.id.banner);
        TutorialLayout = findViewById(R.id.tutorial_layout);
        TutorialLayout.setOnClickListener(this);
        containerRoot = findViewById(R.id.container_root);
        menuRoot = findViewById(R.id.menu_root);
        menu1 = findViewById(R.id.menu_1_layout);
        menu2 = findViewById(R.id.menu_2_layout);
        // The editor opens on the first menu.
        menu2.setVisibility(View.GONE);

        btnBlurMozaic = findViewById(R.id.btn_blur_mozaic_id);
        btnBlurMozaic.setOnClickListener(this);
        btnColors = findViewById(R.id.btn_colors_id);
        btnColors.setOnClickListener(this);
        btnPatterns = findViewById(R.id.btn_patterns_id);
        btnPatterns.setOnClickListener(this);
        btnTextures = findViewById(R.id.btn_textures_id);
        btnTextures.setOnClickListener(this);
        btnBackMenu = findViewById(R.id.btn_back_id);
        btnBackMenu.setOnClickListener(this);

        saveButton = findViewById(R.id.btn_save_id);
        saveButton.setOnClickListener(this);
        shareButton = findViewById(R.id.btn_share_id);
        shareButton.setOnClickListener(this);

        Content_Holder = findViewById(R.id.image_content_holder);
        // The holder is made ScreenWidth square and centered, so the captured composite has the
        // same size as every background built for it.
        RelativeLayout.LayoutParams squareImageHolder = new RelativeLayout.LayoutParams(ScreenWidth, ScreenWidth);
        squareImageHolder.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        Content_Holder.setLayoutParams(squareImageHolder);
        backgroundImage = findViewById(R.id.background_square_image);
        frontImage = findViewById(R.id.top_image);

        bgsListview = findViewById(R.id.bgListViewH);
        bgsListview.setOnItemClickListener(this);
        // Adapters are built once, and openSecondMenu swaps them on the list instead of rebuilding
        // them.
        colorsAdapter = new ItemsAdapter(this, 0);
        patternsAdapter = new ItemsAdapter(this, 1);
        texturesAdapter = new ItemsAdapter(this, 2);
    }

    /**
     * Handles the clicking of the buttons
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tutorial_layout:
                //close tutorial on touch and save the state
                if (tutorialOn && TutorialLayout.getVisibility() == View.VISIBLE) {
                    tutorialOn = false;
                    TutorialLayout.setVisibility(View.GONE);
                    tutorialPrefsEditor.putBoolean(TUTORIAL_PREF, tutorialOn);
                    // commit writes the flag synchronously, so the next launch reads false and
                    // starts without the overlay.
                    tutorialPrefsEditor.commit();
                }
                break;
            case R.id.btn_share_id:
                //share the composed image through a chooser
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("image/*");
                // The holder's current drawing is captured and inserted into the media store, and
                // the resulting Uri is attached as the shared stream.
                sendIntent.putExtra(Intent.EXTRA_STREAM, getImageUri(this, getViewBitmap(Content_Holder)));
                // Request code 3 brings control back to onActivityResult, which then shows the
                // save/share interstitial.
                startActivityForResult(Intent.createChooser(sendIntent,
                        getString(R.string.select_app_to_share)), 3);
                break;
            case R.id.btn_save_id:
                String savePath = "";

                // Every device at or above FROYO uses the public Pictures directory. DCIM is the
                // branch for older ones.
                File extern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                        ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                // Images go into a folder named after the app inside that directory.
                savePath = extern.getAbsolutePath() + "/" + getString(R.string.app_name);

                // Helper.SavePic receives the holder view itself together with the folder path.
                Helper.SavePic(savePath, Content_Holder, this);

                Toast.makeText(this, getString(R.string.messageSaved), Toast.LENGTH_SHORT)
                        .show();
                Log.v("BUTTONS_TEST", "INTERSTITIAL");
                // Saving clears the changes flag, so back no longer asks to confirm until the next
                // edit.
                _ChangesMade = false;
                // interstitialClosed finishes the activity only for the Back id, so after a save
                // the editor stays open whether or not an ad appears.
                ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.SaveShare), EditorActivity.this);
                break;
            case R.id.btn_back_id:
                Log.v("BUTTONS_TEST", "Back to Main Menu");
                openFirstMenu();
                break;
            case R.id.btn_colors_id:
                Log.v("BUTTONS_TEST", "Open Colors Menu");
                openSecondMenu(0);
                break;
            case R.id.btn_patterns_id:
                Log.v("BUTTONS_TEST", "Open Patterns Menu");
                openSecondMenu(1);
                break;
            case R.id.btn_textures_id:
                Log.v("BUTTONS_TEST", "Open Textures Menu");
                openSecondMenu(2);
                break;
            case R.id.btn_blur_mozaic_id:
                //change changes made flag so that back press shows message
                _ChangesMade = true;
                // Advances the background effect cycle. changeBlurState sets the order.
                changeBlurState();
                Log.v("BUTTONS_TEST", "Blur/Mozaic = "+blurMozaicState);
                break;
        }
    }

    /**
     * inserts the bitmap into the media store and returns its uri
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores the bitmap with an empty title and description and returns the new
        // content Uri as a string, which is parsed back into a Uri.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "", "");
        return Uri.parse(path);
    }


    /*
     * Convert a View to Bitmap
     */
    private Bitmap getViewBitmap(View view) {
        Bitmap viewBitmap = null;

        // Ensure the view and it's children are set to not clear focus or
        // pressed states, then create the bitmap
        view.clearFocus();
        view.setPressed(false);

        // Similarly, only setWillNotCacheDrawing if that mode is enabled
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);

        // Ensure the view does not call invalidate() to avoid potential
        // recursion
        int color = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor(0);

        // Reset drawing cache to ensure we get an updated state of our view
        if (color != 0) {
            view.destroyDrawingCache();
        }

        // Build the drawing cache
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();

        // This should not happen anyway, but here is a safety double check.
        // We don't want to create a bitmap from a null or recycled bitmap and
        // crash.
        if (cacheBitmap == null) {
            return null;
        }
        // Create our bitmap
        viewBitmap = Bitmap.createBitmap(cacheBitmap);

        view.destroyDrawingCache();

        // Reset the value to suit our current needs
        view.setWillNotCacheDrawing(willNotCache);
        // Restoring both settings leaves the view's caching behavior as it was before the capture.
        view.setDrawingCacheBackgroundColor(color);

        return viewBitmap;
    }

    /*
     * responsible for changing the effect of the background from blured (2x) to 
     * mosaic and back, dependig on already set effect 
     */
    private void changeBlurState() {
        // Cycle order: 0 (blur 2.5) to 1 (blur 4.5) to 2 (pixelated) and back to 0. The value -1
        // joins the cycle at 0, so the first tap after a color pick restores the light blur
        // instead of skipping to the stronger one.
        switch (blurMozaicState) {
            case 0:
                blurMozaicState = 1;
                btnBlurMozaic.setImageResource(getResources().getIdentifier("blur2", "drawable", getPackageName()));
                backgroundImage.setImageBitmap(blurredBmp2);
                break;
            case 1:
                blurMozaicState = 2;
                btnBlurMozaic.setImageResource(getResources().getIdentifier("mosaic", "drawable", getPackageName()));
                backgroundImage.setImageBitmap(pixelatedBmp);
                break;
            case 2:
            case -1:
                blurMozaicState = 0;
                btnBlurMozaic.setImageResource(getResources().getIdentifier("blur1", "drawable", getPackageName()));
                backgroundImage.setImageBitmap(blurredBmp1);
                break;
        }
    }
    /**
     * reset the blur button when choosing a new color for the background
     */
    private void resetBlurState() {
        // -1 marks that a color replaced the filtered background. Only color picks call this, so
        // after a pattern or texture the next tap continues from the earlier effect state.
        blurMozaicState = -1;
        btnBlurMozaic.setImageResource(getResources().getIdentifier("blur1", "drawable", getPackageName()));
    }

    /**
     * open colors/patterns/textures depending on the management of the opening by the button switch
     * @param menu
     */
    private void openSecondMenu(int menu) {
        // Menus are swapped before the adapter is chosen. A menu value other than 0, 1 or 2 still
        // shows menu2 but keeps the previous adapter and state.
        menu1.setVisibility(View.GONE);
        menu2.setVisibility(View.VISIBLE);

        switch (menu) {
            case 2:
                secondMenuState = 2;
                bgsListview.setAdapter(texturesAdapter);
                break;
            case 1:
                secondMenuState = 1;
                bgsListview.setAdapter(patternsAdapter);
                break;
            case 0:
                secondMenuState = 0;
                bgsListview.setAdapter(colorsAdapter);
                break;
        }

    }

    /**
     * hide the second menu and show the first one again
     */
    private void openFirstMenu() {
        // secondMenuState and the list adapter are left unchanged.
        menu2.setVisibility(View.GONE);
        menu1.setVisibility(View.VISIBLE);
    }

    /**
     * computes the sample size used to decode the image close to the requested size
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @param rotation
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, float rotation) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Returns the floored ratio of source size to requested size, taking the larger of the two
        // axis ratios.
        final int width = options.outWidth;
        int inSampleSize = 1;

        Log.v("BITMAP_RESCALING_TEST1", "h = "+height+", w = "+width+", reqH = "+reqHeight+", reqW = "+reqWidth);

        // Images no larger than the request on both axes keep 1. Example with both requests at
        // 1080, as returnScaledResource passes: a 4000 by 3000 landscape source takes the first
        // branch, floor(4000/1080) = 3 against floor(3000/1080) = 2, so 3 is returned.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width, and take the larger one
            if (height < width) {
                inSampleSize = (int) Math.floor((float) width / (float) reqHeight);
                int inSampleHeight = (int) Math.floor((float) height / (float) reqWidth);
                if (inSampleSize <= inSampleHeight) {
                    inSampleSize = inSampleHeight;
                }
            } else if (height > width) {
                inSampleSize = (int) Math.floor((float) height / (float) reqHeight);
                int inSampleWidth = (int) Math.floor((float) width / (float) reqWidth);
                if (inSampleSize < inSampleWidth) {
                    inSampleSize = inSampleWidth;
                }
            }else {
                // Square sources land here. Example: 3000 by 3000 against 1080 gives floor(2.77) =
                // 2 on both axes.
                inSampleSize = (int) Math.floor((float) height / (float) reqHeight);
                int inSampleWidth = (int) Math.floor((float) width / (float) reqWidth);
                if (inSampleSize < inSampleWidth) {
                    inSampleSize = inSampleWidth;
                }
            }
        }
        Log.v("BITMAP_RESCALING_TEST1", "sample rate = "+inSampleSize);
        return inSampleSize;
    }

    /**
     * Halves even values above 1 repeatedly, and only a final value of exactly 1 means a power of
     * two. Examples: 8 goes 4, 2, 1 and is true; 12 goes 6, 3 and is false; 0 and negative values
     * never reach 1 and give false.
     */
    public boolean isPowerOfTwo(int x) {
        while (((x % 2) == 0) && x > 1){
            x /= 2;
        }
        if (x == 1) {
            return true;
        } else{
            return false;
        }
    }

    /**
     * Decodes the image behind the Uri in two passes: a bounds-only pass fills outWidth and
     * outHeight, then a full decode runs with the chosen inSampleSize. Each pass opens its own
     * stream because the first is consumed. Any exception is logged and yields null, which
     * cropBitmap turns into an IOException.
     */
    private Bitmap returnScaledResource(Uri image, float rotation) {
        Bitmap scaledBitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(image)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Both requested sides are ScreenWidth, the side of the square the image ends up in.
            options.inSampleSize = calculateInSampleSize(options, ScreenWidth, ScreenWidth, rotation);
            Log.v("Original", "Visina " + String.valueOf(options.outHeight) + "Sirina " + String.valueOf(options.outWidth));
            // When the source reaches ScreenHeight or ScreenWidth on either axis, a factor that is
            // not a power of two is rounded up to the next one. Example: 3 gives log2(3) of about
            // 1.58, ceil 2, so 4, and a 4000 by 3000 source decodes to 1000 by 750.
            if(options.outHeight >= ScreenHeight || options.outWidth >= ScreenWidth) {
                Log.v("BITMAP_RESCALING_TEST", "options h = "+options.outHeight+", options w = "+options.outWidth);
                if(!isPowerOfTwo(options.inSampleSize)){
                    options.inSampleSize = (int)Math.pow(2,Math.ceil(Math.log(options.inSampleSize)/Math.log(2)));
                }
            }
            // Turning off bounds-only mode makes the second decode return pixels.
            options.inJustDecodeBounds = false;
            try (InputStream in = getContentResolver().openInputStream(image)) {
                scaledBitmap = BitmapFactory.decodeStream(in, null, options);
            }
            Log.v("BITMAP_RESCALING_TEST", "bmp w = "+scaledBitmap.getWidth()+", bmp h = "+scaledBitmap.getHeight());

            return scaledBitmap;
        } catch (Exception e) {
            Log.v("ERROR", e.toString());
        }
        return null;
    }

    /**
     * crops the center square of the image, scales it to the screen width and applies the exif rotation
     * @param image
     * @return
     * @throws IOException
     */
    public Bitmap cropBitmap(Uri image) throws IOException {
        // EXIF is read from selectedImagePath. A read failure leaves rotation at 0, and any
        // orientation other than the three plain turns, such as a mirrored one, also gives 0.
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(selectedImagePath);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;


                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotation = 90;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotation = 180;
                }
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                }

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.v("BITMAP_RESCALING_SQ", "rotation = "+rotation);
        // The decode itself is unrotated, and the turn is applied only after cropping and scaling.
        Bitmap bmpDummy = returnScaledResource(image, rotation);
        if (bmpDummy == null) {
            throw new IOException("Can't open " + image);
        }
        Log.v("BITMAP_RESCALING_SQ", "bmp w = "+bmpDummy.getWidth()+", bmp h = "+bmpDummy.getHeight());
        Bitmap bmp1 = null;
        // The crop keeps the centered square on the shorter side. Example: a 1000 by 750 decode is
        // wider, so x = 500 - 375 = 125 and a 750 by 750 square starting at (125, 0) is taken.
        if (bmpDummy.getWidth() >= bmpDummy.getHeight()) {
            bmp1 = Bitmap.createBitmap(bmpDummy, bmpDummy.getWidth() / 2 - bmpDummy.getHeight() / 2, 0, bmpDummy.getHeight(), bmpDummy.getHeight());
        } else {
            bmp1 = Bitmap.createBitmap(bmpDummy, 0, bmpDummy.getHeight() / 2 - bmpDummy.getWidth() / 2, bmpDummy.getWidth(), bmpDummy.getWidth());
        }
        Log.v("BITMAP_RESCALING_SQ", "squareDim = "+squareImageDimension);
        // The square is then scaled to ScreenWidth on each side without filtering, e.g. from 750
        // up to 1080.
        bmp1 = Bitmap.createScaledBitmap(bmp1, ScreenWidth, ScreenWidth, false);
        // Turning a square by 90, 180 or 270 degrees keeps its size, so squareImage stays
        // ScreenWidth square.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
        }
        Log.v("BITMAP_RESCALING_SQ", "bmp1 w = "+bmp1.getWidth()+", bmp1 h = "+bmp1.getHeight());
        return bmp1;
    }
    /**
     * Fits the whole image inside the ScreenWidth square and then applies the EXIF turn. The EXIF
     * rules match cropBitmap: read failures and other orientations give 0.
     */
    public Bitmap scaleFrontImage(Uri image) {

        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(selectedImagePath);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.v("FRONT_BITMAP_TEST", "rotation = "+rotation);
        Bitmap bmpDummy = returnScaledResource(image, rotation);
        Log.v("FRONT_BITMAP_TEST", "bmp w = "+bmpDummy.getWidth()+", bmp h = "+bmpDummy.getHeight());
        Bitmap bmp1 = null;
        int w, h;
        // The longer side becomes ScreenWidth and the other keeps the aspect ratio, and square
        // sources shrink to 75%. Example with ScreenWidth 1080: 1000 by 750 gives w = 1080 and h =
        // 750 * 1080 / 1000 = 810; 750 by 750 gives floor(1080 * 0.75) = 810 on both sides.
        if(bmpDummy.getWidth()>bmpDummy.getHeight()){
            w = ScreenWidth;
            h = (bmpDummy.getHeight()*w)/bmpDummy.getWidth();
        }else if(bmpDummy.getWidth()<bmpDummy.getHeight()){
            h = ScreenWidth;
            w = (bmpDummy.getWidth()*h)/bmpDummy.getHeight();
        }else{
            w = (int)Math.floor(ScreenWidth *0.75f);
            h = w;
        }
        bmp1 = Bitmap.createScaledBitmap(bmpDummy, w, h, false);
        Log.v("FRONT_BITMAP_TEST", "w = "+w+", h = "+h);
        // A 90 or 270 turn swaps width and height, so the longer side is still ScreenWidth after
        // rotation.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bmp1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
        }
        Log.v("FRONT_BITMAP_TEST", "bmp1 w = "+bmp1.getWidth()+", bmp1 h = "+bmp1.getHeight());
        return bmp1;
    }

    /**
     * Responsible for handling the back button action
     */
    @Override
    public void onBackPressed() {
        Log.v("BACK_PRESSED", "BACK PRESSED");
        // With unsaved edits the exit waits for CustomDialog. The static DIALOG_RESULT is read
        // when the dialog is dismissed, and only 1 leaves.
        if (_ChangesMade) {
            Log.v("BACK_PRESSED", "yes");
            CustomDialog alertDialog = new CustomDialog(this);
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(DIALOG_RESULT == 1){
                        // A false result means no ad was shown, so the activity finishes at once.
                        // Otherwise interstitialClosed finishes it when the ad closes with the
                        // Back id.
                        if(!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), EditorActivity.this)) {
                            System.gc();
                            finish();
                        }
                    }
                }
            });
            alertDialog.show();

        } else {
            // Without edits, the same ad-or-finish step runs directly.
            if(!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), EditorActivity.this)) {
                System.gc();
                finish();
            }
        }
    }

    /**
     * bgsListView setting the OnItemClickListener
     *
     * this method sets up the background of the photo, depending on if the item clicked had
     * color, pattern or texture selected
     */
    @Override
    public void onItemClick(AdapterView<?> listview, View v, int position, long id) {
        // Every list tap counts as an edit, and what it draws depends on the group opened last.
        switch(listview.getId()) {
            case R.id.bgListViewH:
                _ChangesMade = true;//change changes made flag so that back press shows message
                switch (secondMenuState) {
                    case 0:
                        resetBlurState();
                        Log.v("ITEM_CLICK_TEST", "0 position = "+position);
                        // Colors map position n to the drawable named ccolor followed by n, e.g.
                        // position 3 to ccolor3, stretched to the square.
                        backgroundImage.setImageBitmap(setBGColor(getResources().getIdentifier("ccolor"+String.valueOf(position), "drawable", getPackageName())));
                        break;
                    case 1:
                        Log.v("ITEM_CLICK_TEST", "1 position = "+position);
                        // Patterns are tiled from the drawable named pattern followed by the
                        // position and built at ScreenWidth square.
                        backgroundImage.setImageBitmap(setMaskAndPattern(position, ScreenWidth, ScreenWidth));
                        break;
                    case 2:
                        Log.v("ITEM_CLICK_TEST", "2 position = "+position);
                        // Textures use the drawable named texture_ followed by the position, e.g.
                        // texture_0 for the first item.
                        backgroundImage.setImageBitmap(setBGColor(getResources().getIdentifier("texture_" + String.valueOf(position), "drawable", getPackageName())));
                        break;
                }
                break;
        }
    }

    /**
     * display the background color that is clicked or seelected (by image resource)
     * @param resourceId
     * @return
     */
    public Bitmap setBGColor(int resourceId) {
        // Decodes any drawable resource and stretches it to ScreenWidth square without filtering,
        // ignoring its aspect ratio. Both colors and textures use it.
        Bitmap background = BitmapFactory.decodeResource(getResources(), resourceId);
        background = Bitmap.createScaledBitmap(background, ScreenWidth, ScreenWidth, false);
        return background;
    }
    /**
     * setting the background as a pattern, a chosen pattern from the collection
     * @param position
     * @return
     */
    public Bitmap setMaskAndPattern(int position, int h, int w) {
        // Fills a w by h ARGB_4444 bitmap with the pattern repeated, copies it into a ScreenWidth
        // square with filtering, then draws the tiled bitmap over that copy with SRC_IN, which
        // keeps source pixels only where the copy already has alpha. The only call passes
        // ScreenWidth for both sizes.
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        Bitmap imageMask = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier("pattern" + position, "drawable", getPackageName()));

        Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        // REPEAT on both axes tiles the pattern from the top-left corner instead of stretching it.
        Shader shader = new BitmapShader(imageMask, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        Canvas canvas = new Canvas(screen);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setShader(shader);

        // Creates a drawing rectangle on the canvas and extends the drawing full screen.
        canvas.drawPaint(paint);
        canvas.drawBitmap(screen, 0, 0, null);
        Bitmap scaledScreen = Bitmap.createScaledBitmap(screen, ScreenWidth, ScreenWidth , true);
        canvas = new Canvas(scaledScreen);
        paint = new Paint();
        paint.setXfermode(mode);
        canvas.drawBitmap(screen, 0, 0, paint);
        return scaledScreen;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3, set by the share button, is handled. Neither the result code nor
        // the data is checked, so the ad follows the chooser however it ended.
        switch (requestCode) {
            case 3: // share image

                ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.SaveShare), EditorActivity.this);
                break;
        }
    }

    /**
     * For closing activity on interstitial ads
     */
    @Override
    public void interstitialClosed(int which) {
        // Only an ad shown from the back path closes the editor. Ads after save or share return to
        // it.
        if (which == getResources().getInteger(R.integer.Back)) {
            System.gc();
            finish();
        }
    }
    @Override
    public void bannerLoaded(boolean got) {
        // A banner that failed to load is never attached. The null checks cover a load that
        // finishes before initAll has bound BannerLayout, for example while permission is still
        // pending; such a banner is not shown.
        if (got) {
            if (Banner != null && BannerLayout != null) {
                BannerLayout.removeAllViews();
                BannerLayout.addView(Banner);
                BannerLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * The banner follows the activity lifecycle: it is paused in onPause, resumed in onResume and
     * destroyed here. Each null check covers a banner that createBanner did not return.
     */
    @Override
    protected void onDestroy() {
        if (Banner != null) {
            Banner.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (Banner != null) {
            Banner.resume();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (Banner != null) {
            Banner.pause();
        }
    }
}
