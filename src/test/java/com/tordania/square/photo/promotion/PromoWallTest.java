/*
 * Runs PromoWall against PromoServer, an HTTPS file server on the loopback address that the app
 * reaches through the JVM's https proxy properties. The list download is an AsyncTask held in a
 * paused executor. Each test serves a root folder and builds the activity, then decides when the
 * download runs and when the main looper is idled. The After hook stops the server and clears the
 * proxy properties.
 */
package com.tordania.square.photo.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordania.square.photo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import promoserver.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class PromoWallTest {
    private PromoServer server;
    /**
     * Queues AsyncTask work until runAll, so a test can place the download before or after
     * lifecycle steps.
     */
    private final PausedExecutorService download = new PausedExecutorService();

    @Before
    public void holdTheDownloadUntilTheTestRunsIt() {
        // Runs before each test's activity is built, so that activity's download lands in this
        // queue.
        ShadowPausedAsyncTask.overrideExecutor(download);
    }

    @After
    public void stopThePromoServer() throws Exception {
        // Every test sets server through serve before this runs.
        server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * the promo server's stand-in serving root, reached as the app's promo host
     */
    private void serve(File root) throws Exception {
        // Port 0 takes a free port for the proxy. port() reports it for the proxy properties.
        server = PromoServer.start(root, 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        // Uses the server's own TLS context, which trusts its fresh certificate, so
        // HttpsURLConnection accepts the server for its host.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
    }

    /**
     * PromoWall as the app starts it, its list downloaded from the promo server's stand-in serving root
     */
    private PromoWall promoWall(File root) throws Exception {
        serve(root);
        PromoWall wall = Robolectric.buildActivity(PromoWall.class).setup().get();
        // Runs the queued download on the test thread. The idle then delivers the result posted to
        // the main looper and the banner's loaded callback.
        download.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return wall;
    }

    @Test
    public void showsThePromotedAppsButThisOne() throws Exception {
        // The list served from this relative folder is expected to yield exactly these two rows in
        // this order.
        PromoWall wall = promoWall(new File("stubs/promoserver"));
        RecyclerView list = wall.promoRecycler;
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, wall.emptyListTextView.getVisibility());
        assertEquals(2, list.getChildCount());
        assertEquals("Collage Studio", ((TextView) list.getChildAt(0).findViewById(R.id.latestAppTitle)).getText().toString());
        assertEquals("Block Puzzle", ((TextView) list.getChildAt(1).findViewById(R.id.latestAppTitle)).getText().toString());

        ImageView icon = list.getChildAt(0).findViewById(R.id.latestAppIcon);
        // Icons arrive off the main thread. Polls up to 100 times at 50 ms, about 5 s, idling the
        // looper each round so a posted image gets applied.
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(icon.getDrawable());

        // The banner's load callback was posted to the main looper and ran during the idle in
        // promoWall.
        assertEquals(View.VISIBLE, wall.BannerHolder.getVisibility());
        assertEquals(wall.Banner, wall.BannerHolder.getChildAt(0));
    }

    @Test
    public void showsTheEmptyTextWithoutAList() throws Exception {
        // The empty folder makes the server answer 404 for the list, which leads to the empty
        // text.
        PromoWall wall = promoWall(Files.createTempDirectory("empty").toFile());
        assertEquals(View.VISIBLE, wall.emptyListTextView.getVisibility());
        assertEquals(View.GONE, wall.promoRecycler.getVisibility());
    }

    @Test
    public void leavingDuringTheDownloadDropsItsDialogAndItsResult() throws Exception {
        // Serves without the promoWall helper, so the download stays queued while the activity is
        // torn down.
        serve(Files.createTempDirectory("empty").toFile());
        ActivityController<PromoWall> controller = Robolectric.buildActivity(PromoWall.class).setup();
        // The loading dialog is showing because the download has not run yet.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // The download runs after destroy. Its result must leave the views alone, so the empty
        // text stays GONE even though the list is missing.
        download.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, controller.get().emptyListTextView.getVisibility());
    }

    @Test
    public void aTapOpensTheStoreLinkOrToastsAnError() throws Exception {
        PromoWall wall = promoWall(new File("stubs/promoserver"));
        wall.promoRecycler.getChildAt(1).performClick();
        Intent view = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle", view.getDataString());

        // Makes startActivity fail when nothing resolves the intent, so the second tap takes the
        // error path and its toast.
        shadowOf(wall.getApplication()).checkActivities(true);
        wall.promoRecycler.getChildAt(1).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
    }

    @Test
    public void backClosesTheWallWhenTheInterstitialCloses() throws Exception {
        PromoWall wall = promoWall(new File("stubs/promoserver"));
        // Back shows the interstitial. Its dismissal is only posted to the main looper, so the
        // wall is not finishing until the idle delivers it.
        wall.findViewById(R.id.promo_back_button).performClick();
        assertFalse(wall.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wall.isFinishing());
    }
}
