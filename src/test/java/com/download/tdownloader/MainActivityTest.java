/*
 * Robolectric tests that drive MainActivity as a user would and check its toasts, dialogs,
 * downloads and started intents. Each test first points the JVM's HTTP proxy at a local
 * VideoService, so the activity's requests to the video service are answered from the
 * stubs/videoservice/samples folder. waitFor bridges the asynchronous network work and the main
 * looper, polling until the expected dialog, or the end of the progress dialog, appears.
 */
package com.download.tdownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.download.tdownloader.Dialogs.VideoDialog;
import com.download.tdownloader.model.VideosGridActivity;
import com.sun.net.httpserver.HttpServer;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import videoservice.VideoService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * No scheme; its status id 1600000000000000001 is what VideoService looks up among its sample
     * files.
     */
    static final String SAMPLE = "twitter.com/someone/status/1600000000000000001";
    /**
     * Started once and kept for every test in the JVM; StartApp reuses it through useVideoService.
     */
    private static HttpServer service;

    /** Starts the video service's replacement and points the JVM's proxy at it, so that nothing leaves the machine. */
    static void useVideoService() throws Exception {
        // Port 0 lets the system pick a free port, read back below from the server's address.
        if (service == null)
            service = VideoService.start(0, new File("stubs/videoservice/samples"));
        // The default ProxySelector reads these properties for http URLs, so a request to any http
        // host reaches the local server with its original Host header.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
        InetSocketAddress proxy = (InetSocketAddress) ProxySelector.getDefault()
                .select(URI.create("http://youtube-to-mp3.youtubebyclick.com/")).get(0).address();
        // Checks that the default selector really picked up the properties for the service's host
        // before any test sends a request.
        assertEquals(service.getAddress().getPort(), proxy.getPort());
    }

    /** Idles the main looper, a bounded time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, so about 10 s of sleeping; it stops early once the
        // condition holds and does not fail on timeout, leaving that to the caller's assertions.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // Runs callbacks posted to the main thread, such as network responses delivered there.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle flushes work posted during the final round.
        shadowOf(getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the library's static instance gives each test a fresh rate-prompt state instead
        // of one carried over from an earlier test.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        useVideoService();
    }

    private static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static VideoDialog awaitDialog(MainActivity activity) throws InterruptedException {
        // "tt" is the tag under which the activity shows the video dialog.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("tt") != null);
        return (VideoDialog) activity.getFragmentManager().findFragmentByTag("tt");
    }

    private static VideoDialog fetch(MainActivity activity) throws InterruptedException {
        activity.edittxt.setText(SAMPLE);
        activity.btn.performClick();
        return awaitDialog(activity);
    }

    private static void assertToast(int id) {
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateDialogShowsFromTheThirdLaunch() {
        // Launches 1 and 2 show no alert dialog and launch 3 does, so the launch count must carry
        // across activities within one test.
        for (int launch = 1; launch <= 3; launch++) {
            launch(new Intent());
            assertEquals(launch == 3, ShadowAlertDialog.getLatestAlertDialog() != null);
        }
    }

    @Test
    public void fetchShowsTheVideoOverABlurAndCancelRemovesIt() throws Exception {
        MainActivity activity = launch(new Intent());
        VideoDialog dialog = fetch(activity);
        assertEquals("A sample tweet video", ((TextView) dialog.getView().findViewById(R.id.description)).getText().toString());
        ViewGroup root = activity.findViewById(R.id.root);
        // While the dialog shows, root holds a second child, the blur layer the test name speaks
        // of; cancelling must take it away again.
        assertEquals(2, root.getChildCount());
        dialog.getView().findViewById(R.id.cancel).performClick();
        // Lets the cancel callbacks posted to the main looper run before counting.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, root.getChildCount());
    }

    @Test
    public void downloadEnqueuesTheVideoIntoMovies() throws Exception {
        MainActivity activity = launch(new Intent());
        fetch(activity).getView().findViewById(R.id.download).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // lastDownload holds the id the activity got when it enqueued, read by reflection.
        DownloadManager.Request request = shadowOf(dm).getRequest(ReflectionHelpers.<Long>getField(activity, "lastDownload"));
        assertEquals("http://youtube-to-mp3.youtubebyclick.com/1600000000000000001.mp4", shadowOf(request).getUri().toString());
        assertEquals("A sample tweet video", shadowOf(request).getTitle().toString());
        // The file lands in Movies under a name of "-", then 36 hex digits and hyphens (the shape
        // of a UUID), then ".mp4".
        assertTrue(shadowOf(request).getDestination().getPath().matches(".*/Movies/-[0-9a-f-]{36}\\.mp4"));
        assertToast(R.string.is_downloading);
        // Starting the download also removes the blur layer.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.root)).getChildCount());
    }

    @Test
    public void finishedDownloadToastsAndNotificationClickOpensDownloads() {
        MainActivity activity = launch(new Intent());
        // Disabled first, so the next steps prove the completion broadcast enables the button
        // again.
        activity.btn.setEnabled(false);
        // The broadcast reaches the activity's receiver only when the main looper is idled on the
        // next line.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(getMainLooper()).idle();
        assertToast(R.string.download_completed);
        assertTrue(activity.btn.isEnabled());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void sharedLinkIsPutInTheFieldAndFetched() throws Exception {
        // The shared text carries a "See " prefix; the field must end up with the link alone,
        // query included, and a fetch must start without a click.
        String link = "https://" + SAMPLE + "?s=20";
        MainActivity activity = launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See " + link));
        assertEquals(link, activity.edittxt.getText().toString());
        assertNotNull(awaitDialog(activity));
    }

    @Test
    public void badLinksNoNetworkAndFailedFetchesToast() throws Exception {
        MainActivity activity = launch(new Intent());
        // With an empty field the activity reports no link; the next case is a link that is not a
        // status link.
        activity.btn.performClick();
        assertToast(R.string.no_link);
        activity.edittxt.setText("example.com/video");
        activity.btn.performClick();
        assertToast(R.string.invalid_link);

        // Status 42 is expected to get {"Result":"Error"} from VideoService, so the fetch fails
        // and no dialog is shown.
        activity.edittxt.setText("twitter.com/someone/status/42");
        activity.btn.performClick();
        // Waits for the progress dialog to close, which happens once the failed answer has been
        // handled.
        waitFor(() -> !activity.pd.isShowing());
        assertToast(R.string.failed_to_get);
        assertNull(activity.getFragmentManager().findFragmentByTag("tt"));

        // With no active network, Utility.isConnectingToInternet gives false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.btn.performClick();
        assertToast(R.string.no_internet);
    }

    @Test
    public void pasteTakesTheClipsText() {
        MainActivity activity = launch(new Intent());
        ClipboardManager cp = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cp.setPrimaryClip(ClipData.newPlainText("", SAMPLE));
        activity.findViewById(R.id.paste_btn).performClick();
        assertEquals(SAMPLE, activity.edittxt.getText().toString());

        // newPlainText always makes one item; emptying its item list by reflection gives a clip
        // with zero items, the case the paste button toasts for.
        ClipData empty = ClipData.newPlainText("", "");
        ((List<?>) ReflectionHelpers.getField(empty, "mItems")).clear();
        cp.setPrimaryClip(empty);
        activity.findViewById(R.id.paste_btn).performClick();
        assertToast(R.string.no_data_to_paste);
    }

    @Test
    public void shareOffersTheStoreLink() {
        MainActivity activity = launch(new Intent());
        activity.findViewById(R.id.share_btn).performClick();
        // The started intent is a chooser; the actual share intent is in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.download.tdownloader"));
    }

    @Test
    public void rateOpensTheStoreOrToastsWithoutOne() {
        MainActivity activity = launch(new Intent());
        activity.findViewById(R.id.more_btn).performClick();
        assertEquals("market://details?id=com.download.tdownloader", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, so the second click takes the no-store path.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.more_btn).performClick();
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryListsTheDownloadedVideosAndOpensOne() throws Exception {
        // Two .mp4 files and one .txt file, so the grid must list exactly two entries.
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        for (String name : new String[]{"a.mp4", "b.mp4", "notes.txt"})
            new File(movies, name).createNewFile();
        MainActivity activity = launch(new Intent());
        activity.findViewById(R.id.gallary_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideosGridActivity.class.getName(), started.getComponent().getClassName());
        VideosGridActivity gallery = Robolectric.buildActivity(VideosGridActivity.class, started).setup().get();
        GridView grid = gallery.findViewById(R.id.grid);
        assertEquals(2, grid.getCount());
        // The position is compared through the grid's own item, as listing order is not fixed.
        grid.performItemClick(null, 1, 1);
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        assertEquals(new File(movies, (String) grid.getItemAtPosition(1)).getPath(), play.getData().getPath());
    }

    @Test
    public void backFinishes() {
        MainActivity activity = launch(new Intent());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
