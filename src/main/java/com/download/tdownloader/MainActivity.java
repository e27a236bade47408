/*
 * Runs the main download screen. A pasted or shared link is normalized, and links without
 * "twitter" are rejected; the rest are sent through Volley to a remote endpoint. A good JSON reply
 * becomes a Video shown in VideoDialog over a blurred screen. The dialog's listener either queues
 * an .mp4 download with DownloadManager or cancels, and both paths clear the blur and may show an
 * interstitial ad. A receiver handles download completion and notification clicks while the screen
 * is resumed, and static flags track whether the app is in the foreground.
 */
package com.download.tdownloader;

import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.download.tdownloader.Dialogs.VideoDialog;
import com.download.tdownloader.model.Video;
import com.download.tdownloader.model.VideosGridActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    Button btn;
    ProgressDialog pd;
    ClipboardManager cp;
    EditText edittxt;
    ImageView shareOpt;
    ViewGroup coordinatorLayout;
    float centerY = 0, centerX = 0;
    String input_url;
    private DownloadManager mgr = null;
    private long lastDownload = -1L;
    public static final String percent_pref_name = "percent";
    public static final String state_pref_name = "state";
    public static final String failed_state = "failed";
    /**
     * Static, so every instance of this activity shares them: isAppInFg marks the app as visible,
     * isScrInFg marks this screen as started, and isChangeScrFg records that onStart ran while the
     * app was already marked visible.
     */
    public static boolean isAppInFg = false, isScrInFg = false, isChangeScrFg = false;
    InterstitialAd interstitial;
    /**
     * Static handle to the current instance, set in onCreate and onAppStart and cleared to null in
     * onAppPause, so readers must handle null.
     */
    static MainActivity activity;
    @Override
    protected void onStart() {
        // A first start sets the app as visible and clears isChangeScrFg. A later start, with
        // isAppInFg still true, is treated as a screen change instead of an app start.
        if (!isAppInFg) {
            isAppInFg = true;
            isChangeScrFg = false;
            onAppStart();
        } else {
            isChangeScrFg = true;
        }
        isScrInFg = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Treats the app as backgrounded unless this was a screen-change start; e.g. a single
        // start sets isChangeScrFg false, so the next stop clears isAppInFg and nulls activity.
        if (!isScrInFg || !isChangeScrFg) {
            isAppInFg = false;
            onAppPause();
        }
        isScrInFg = false;

    }
    public void onAppStart() {
        activity = this;
    }

    public void onAppPause() {
        activity = null;
    }

    /**
     * Built in onCreate and handed to each VideoDialog, so its callbacks run on this activity and
     * use mgr and coordinatorLayout.
     */
    private VideoDialog.OnUrlSelectedListener onUrlselectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.content_main);
        coordinatorLayout = findViewById(R.id.root);
        Log.i("Blurry", "show" + coordinatorLayout);
        coordinatorLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    // Removes itself on the first pre-draw pass and returns true, so that frame
                    // still draws.
                    public boolean onPreDraw() {
                        coordinatorLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                }
        );
        onUrlselectedListener = new VideoDialog.OnUrlSelectedListener() {
            @Override
            public void onUrlSelected(String quality) {
            }

            @Override
            public void onUrlSelected(String url, String file_type, Video video) {
                // The passed type is always replaced, so every download is saved as an .mp4.
                file_type = ".mp4";
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));


                // The title plus a random UUID keeps names unique; from the request path below the
                // title is "", so a name looks like "-<uuid>.mp4".
                String filename = video.getTitle() + "-" + UUID.randomUUID() + file_type;
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false)
                        .setTitle(video.getTitle().isEmpty() ? video.getDescription() : video.getTitle())
                        .setDescription("")
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES,
                                filename)
                        .allowScanningByMediaScanner();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.is_downloading), Toast.LENGTH_SHORT).show();
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);
                // Keeps the id returned by enqueue; the file goes to the public Movies folder and
                // appears in the notification and the Downloads UI.
                lastDownload = mgr.enqueue(request);
                // Removes the blur added when the dialog opened; the cancel path does the same.
                Blurry.delete(coordinatorLayout);
                displayInterstitial();


            }

            @Override
            public void onCancel() {
                Blurry.delete(coordinatorLayout);
                displayInterstitial();


            }
        };

        cp = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The rating prompt is configured with zero install days, three launches and a two-day
        // remind interval; monitor records this launch, and the next call shows the dialog only
        // once these conditions hold.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        centerY = size.y / 2.0F;
        // Screen center values derived from the display size in pixels.
        centerX = size.x / 2;

        Utility.setFont(this, findViewById(R.id.app_title_tv));

        mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        edittxt = findViewById(R.id.editText);

        pd = new ProgressDialog(this);
        // Handling Paste Button Event
        Button paste_btn = findViewById(R.id.paste_btn);
        paste_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only the first clip item is read. Non-text or empty text leaves the field
                // unchanged, a clip with zero items shows a toast, and no clip at all does
                // nothing.
                if (cp.hasPrimaryClip()) {
                    ClipData cData = cp.getPrimaryClip();
                    if (cData.getItemCount() > 0) {
                        ClipData.Item item = cData.getItemAt(0);
                        CharSequence text = item.getText();
                        if (text != null) {
                            Log.i("clip", text.toString());
                            if (!text.toString().isEmpty())
                                edittxt.setText(text.toString());
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_data_to_paste), Toast.LENGTH_SHORT).show();
                    }
                }


            }
        }); // Handling Rate us btn Event
        ImageView rate = findViewById(R.id.more_btn);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's store page through the market scheme; without an app to handle
                // it, the catch shows a toast.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplication(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
                }
            }
        });   // Handling gallary btn Event
        ImageView gallary = findViewById(R.id.gallary_btn);
        gallary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, VideosGridActivity.class));
            }
        });


        pd.setTitle("");
        pd.setMessage("Processing...");
        pd.setCancelable(false);
        // Handles the download button and is also called directly with a null view from
        // handleSendText, so it must not read v.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input_url = edittxt.getText().toString();
                if (URLUtil.isValidUrl(input_url)) {

                }
                else {
                    if (!input_url.contains("www.") && input_url.split("/")[0].split("\\.").length < 3)
                        input_url = "www.".concat(input_url);
                    if (!input_url.contains("http://") && !input_url.contains("https://"))
                        input_url = "http://".concat(input_url);
                }
                Log.i("url", input_url);
                if (URLUtil.isValidUrl(input_url)) {
                    // Valid URLs without "twitter" are refused with a toast, and empty input gets
                    // a different message.
                    if (!input_url.contains("twitter")) {
                        if (edittxt.getText().toString().isEmpty()) {
                            Toast.makeText(getApplication(), getResources().getString(R.string.no_link), Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(getApplication(), getResources().getString(R.string.invalid_link), Toast.LENGTH_LONG).show();
                        }
                        btn.setEnabled(true);
                        edittxt.setEnabled(true);

                    }
                    else {
                        if (!Utility.isConnectingToInternet(getApplicationContext())) {
                            Toast.makeText(getApplication(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Disabled until a response or error callback re-enables it, which
                            // stops double submissions while a request is pending.
                            btn.setEnabled(false);
                            // Sends the user's link URL-encoded as a query parameter, asking for
                            // MP4 at hd quality.
                            String url = "http://youtube-to-mp3.youtubebyclick.com/online/PreDownload.php?url=" + Uri.encode(input_url) + "&format=MP4&quality=hd&force=0";
                            Log.i("url", url);
                            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // Volley delivers this on the main thread, so the
                                            // dialog, toasts and views can be touched directly.
                                            pd.dismiss();
                                            Log.i("response", response);
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                // Success needs "Result" equal to "OK" in any case;
                                                // a missing field, another value or unparsable JSON
                                                // all end in the failed_to_get toast.
                                                if (jsonObject.has("Result") && jsonObject.getString("Result").equalsIgnoreCase("OK")) {
                                                    Log.i("url", jsonObject.optString("FlvUrl"));
                                                    Log.i("url", jsonObject.optString("Image"));
                                                    Log.i("url", jsonObject.optString("SongName"));
                                                    Video video = new Video();
                                                    // optString yields "" for absent keys, so missing
                                                    // fields become empty strings, not nulls.
                                                    video.setImage_url(jsonObject.optString("Image"));
                                                    video.setUrl(jsonObject.optString("FlvUrl"));
                                                    video.setDescription(jsonObject.optString("SongName"));
                                                    // An empty title makes the download use the
                                                    // description as its title and gives a file name
                                                    // that starts with "-".
                                                    video.setTitle("");

                                                    VideoDialog landFragment = new VideoDialog();
                                                    Bundle bundle = new Bundle();
                                                    // Video travels to the dialog as a Serializable
                                                    // argument, and the listener is set directly on the
                                                    // fragment.
                                                    bundle.putSerializable("video", video);
                                                    landFragment.setArguments(bundle);
                                                    landFragment.setListener(onUrlselectedListener);
                                                    FragmentManager fm = getFragmentManager();
                                                    landFragment.show(fm, "tt");
                                                    Log.i("Blurry","show");
                                                    // Blurs the root layout behind the dialog; both
                                                    // listener callbacks delete it.
                                                    Blurry.with(MainActivity.this)
                                                            .radius(10)
                                                            .sampling(3)
                                                            .onto(coordinatorLayout);
                                                } else {
                                                    Toast.makeText(getApplication(), R.string.failed_to_get, Toast.LENGTH_LONG).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(getApplication(), R.string.failed_to_get, Toast.LENGTH_LONG).show();
                                            }
                                            // Re-enabled on every response path, success or
                                            // failure.
                                            btn.setEnabled(true);
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    pd.dismiss();
                                    Toast.makeText(getApplication(), getResources().getString(R.string.failed_to_get), Toast.LENGTH_SHORT).show();
                                    btn.setEnabled(true);
                                }
                            });
                            // Shown before the request is queued; both callbacks dismiss it.
                            pd.show();
                            App.getInstance().addToRequestQueue(stringRequest);
                        }
                    }

                } else {
                    Toast.makeText(getApplication(), getResources().getString(R.string.invalid_link), Toast.LENGTH_LONG).show();
                    btn.setEnabled(true);
                    edittxt.setEnabled(true);
                }

            }
        };
        // Assigned before handleSendText runs below, because the listener uses btn.
        btn = findViewById(R.id.button1);
        btn.setOnClickListener(listener);


        // Handling Share btn Event
        shareOpt = findViewById(R.id.share_btn);
        shareOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "");
                    // The share text holds a tagline and this package's store link.
                    String sAux = "\n The Best video Downloader for Twitter \n\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n";
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i, "Share with"));
                } catch (Exception e) {
                }
            }
        });

        // Handling Ad
        AdView mAdView = findViewById(R.id.adViewMin);
        AdView mAdView2 = findViewById(R.id.adViewMin2);
        // Each banner gets its own AdRequest naming the same two test devices.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("D344ECC354A3A7DA35AC20D7A54797B9")
                .addTestDevice("00314E98CBD035D29559367B61899256")
                .build();
        AdRequest adRequest2 = new AdRequest.Builder()
                .addTestDevice("D344ECC354A3A7DA35AC20D7A54797B9")
                .addTestDevice("00314E98CBD035D29559367B61899256")
                .build();
        mAdView.loadAd(adRequest);
        mAdView2.loadAd(adRequest2);

        // Loaded once here; displayInterstitial shows it only when it has finished loading.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id_Interstitial));
        AdRequest fulladRequest = new AdRequest.Builder().build();
        interstitial.loadAd(fulladRequest);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A launch from a plain-text share is handed to handleSendText, which can start a request
        // right away.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent, listener); // Handle text being sent
            }}

    }

    /**
     * Every extracted URL containing "twitter.com" is written into the field and submitted in
     * turn. Each one overwrites the field and fires its own request, so text with two such links
     * sends two requests.
     */
    void handleSendText(Intent intent, View.OnClickListener listener) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (sharedText != null) {
            Log.i("url", sharedText);
            List<String> urls = extractUrls(sharedText);
            if (!urls.isEmpty()) {
                for (String url : urls) {
                    if (url.contains("twitter.com")) {
                        Log.i("url", url);
                        edittxt.setText(url);
                        listener.onClick(null);
                    }
                }

            }
        }
    }

    /**
     * Returns every match in the order found, or an empty list if there is none. A match needs one
     * of the listed schemes, a colon, and one or more "//" or "\\" groups, then runs on through
     * the allowed characters.
     */
    public static List<String> extractUrls(String input) {
        List<String> containedUrls = new ArrayList<String>();
        String urlRegex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(input);

        while (urlMatcher.find()) {
            containedUrls.add(input.substring(urlMatcher.start(0),
                    urlMatcher.end(0)));
        }

        return containedUrls;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for both DownloadManager broadcasts only between onResume and onPause; the two
        // calls must stay paired, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        f.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(onEvent, f);

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(onEvent);
    }

    private BroadcastReceiver onEvent = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent i) {
            // A notification click opens the system Downloads view; any other action received is
            // download completion, which re-enables input and shows a toast.
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(i.getAction())) {
                Intent intnt = new Intent();
                intnt.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                startActivity(intnt);

            } else {
                btn.setEnabled(true);
                edittxt.setEnabled(true);
                Toast.makeText(ctxt, getResources().getString(R.string.download_completed), Toast.LENGTH_LONG).show();

            }
        }

    };

    @Override
    public void onBackPressed() {
        // Shows the ad if it has loaded, then closes the activity.
        displayInterstitial();
        finish();
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
