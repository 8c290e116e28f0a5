/*
 * Shows a scrollable list of other apps read from a remote XML list, with a banner ad, and an
 * interstitial when the user leaves. onCreate wires the views, asks the ad manager for a banner
 * and starts DownloadCrossPromotionApps. That task builds a PromoWallParser off the main thread.
 * Back on the main thread it hands the parser's parallel lists to a PromoWallRecyclerAdapter, or
 * shows the empty-list text. A tapped row comes back through listViewClickListener as a position
 * that indexes the same appMarketLinks list the adapter was built from. The banner follows the
 * activity's pause, resume and destroy.
 */
package com.tordania.square.photo.promotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.tordania.square.photo.R;
import com.tordania.square.photo.helper.ThaliaAdManager;

public class PromoWall extends Activity implements View.OnClickListener,
        PromoWallRecyclerAdapter.ListViewClickListener, ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface  {

    ImageView backButton;
    TextView emptyListTextView;
    PromoWallParser promoParser;
    RecyclerView promoRecycler;
    PromoWallRecyclerAdapter promoRecyclerAdapter;
    RelativeLayout BannerHolder;
    AdView Banner;
    /**
     * Kept so onDestroy can cancel a running download and dismiss its dialog.
     */
    DownloadCrossPromotionApps downloadTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_wall);
        initialize();

        // The activity passes itself as the banner listener, so a loaded banner is put into the
        // layout in bannerLoaded, not here.
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);

        // An AsyncTask can run only once, so each activity instance creates its own task.
        downloadTask = new DownloadCrossPromotionApps();
        downloadTask.execute();
    }

    void initialize() {
        BannerHolder = findViewById(R.id.BannerHolder);
        backButton = findViewById(R.id.promo_back_button);
        backButton.setOnClickListener(this);
        emptyListTextView = findViewById(R.id.emptyListText);
        promoRecycler = findViewById(R.id.promo_recycler);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        promoRecycler.setHasFixedSize(true);
        promoRecycler.setLayoutManager(mLayoutManager);
        promoRecycler.setItemAnimator(new DefaultItemAnimator());
        // Both the list and the empty text start hidden; the download task decides which one to
        // show.
        promoRecycler.setVisibility(View.GONE);
        emptyListTextView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.promo_back_button) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Finish right away only when no interstitial is shown; otherwise interstitialClosed finishes
        if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this))
            finish();
    }

    @Override
    public void listViewClickListener(View v, int position) {
        // The position comes from the adapter built on promoParser's lists, so it indexes
        // appMarketLinks directly; the link opens in whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(promoParser.appMarketLinks.get(position)));
        Log.v("LINK_TEST", promoParser.appMarketLinks.get(position));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Error while starting Google Play Store, please try again later!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts the current parser's market links; promoParser must already be set, and the argument
     * is not read.
     */
    int getNubmerOfElements(String list) {
        return promoParser.appMarketLinks.size();
    }


    /**
     * Downloads and parses the list on a worker thread; doInBackground returns 1 on success or -1
     * when parsing throws, and onPostExecute picks the view to show from that status. errorMessage
     * keeps the text of the last caught exception, or a class name when there is none.
     */
    class DownloadCrossPromotionApps extends AsyncTask<Integer, Integer, Integer> {

        ProgressDialog dialog;
        String errorMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyListTextView.setVisibility(View.GONE);
            // The list is made visible before any data arrives; if building the adapter fails
            // below, the views stay this way.
            promoRecycler.setVisibility(View.VISIBLE);
            dialog = new ProgressDialog(PromoWall.this, ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Loading application list...");
            // Not cancelable, so the spinner stays up until onPostExecute or onDestroy dismisses
            // it.
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Status is -1 when parseXML threw, which includes a failed download and a list where
            // every entry pointed to this app, since both leave zero kept entries.
            if (status == 1) {
                if (promoParser != null && promoParser.appCategories != null && promoParser.appTitles != null) {
                    try {
                        promoRecyclerAdapter = new PromoWallRecyclerAdapter(getApplicationContext(), PromoWall.this,
                                promoParser.appTitles, promoParser.appIconLinks, promoParser.appMarketLinks, promoParser.appCategories);
                        promoRecycler.setAdapter(promoRecyclerAdapter);
                        emptyListTextView.setVisibility(View.GONE);
                        promoRecycler.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // A failure here is only recorded in errorMessage; no view changes.
                        if (e.getMessage() != null) {
                            errorMessage = e.getMessage();
                        } else {
                            if (e instanceof java.lang.NullPointerException) {
                                errorMessage = "NullPointerException";
                            } else if (e instanceof java.io.IOException) {
                                errorMessage = "IOException";
                            } else if (e instanceof java.net.MalformedURLException) {
                                errorMessage = "MalformedURLException";
                            } else {
                                errorMessage = "Exception";
                            }
                        }
                    }
                }
            } else {
                // dont_show
                Log.v("VISIBILITY_TEST", "don't show!");
                emptyListTextView.setVisibility(View.VISIBLE);
                promoRecycler.setVisibility(View.GONE);
            }
            // Runs on both paths so the spinner never outlives the result; nulling the field also
            // leaves onDestroy nothing to dismiss.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Each run gets a new parser with empty lists, so results never carry over; the field
            // is written here on the worker thread and read on the main thread by onPostExecute
            // and the click handler.
            promoParser = new PromoWallParser(PromoWall.this);
            try {
                promoParser.parseXML();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                } else {
                    if (e instanceof java.lang.NullPointerException) {
                        errorMessage = "NullPointerException";
                    } else if (e instanceof java.io.IOException) {
                        errorMessage = "IOException";
                    } else if (e instanceof java.net.MalformedURLException) {
                        errorMessage = "MalformedURLException";
                    } else {
                        errorMessage = "Exception";
                    }
                }
                // For example, the message-less exception parseXML throws when nothing was kept is
                // not a NullPointerException or IOException, so errorMessage becomes "Exception".
                return -1;
            }

            return 1;
        }
    }
    @Override
    public void interstitialClosed(int intersticialID) {
        // Only the interstitial shown on leaving closes the activity; any other id is ignored.
        if(intersticialID == getResources().getInteger(R.integer.Back)) {
            finish();
        }
    }

    @Override
    public void bannerLoaded(boolean loaded) {
        if(loaded!=false && Banner!=null && BannerHolder!=null) {
            // Clearing the holder first keeps a repeated load callback from adding the banner
            // while it is still a child here, which addView would reject with an
            // IllegalStateException.
            BannerHolder.removeAllViews();
            BannerHolder.addView(Banner);
            BannerHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        if (Banner != null) {
            // The banner is paused before the activity pauses and resumed after it resumes, so it
            // is idle while the screen is inactive.
            Banner.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Banner != null) {
            Banner.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (Banner != null) {
            Banner.destroy();
        }
        // A download still running would update this screen's views after it is gone
        downloadTask.cancel(true);
        // A cancelled AsyncTask never reaches onPostExecute, so its dialog is closed here; the
        // field is null when onPostExecute already cleaned up.
        if (downloadTask.dialog != null) {
            downloadTask.dialog.dismiss();
        }
        super.onDestroy();
    }

}
