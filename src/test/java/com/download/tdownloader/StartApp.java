/*
 * Starts the app once under Robolectric and reports what a user would see. It lets the app settle
 * for at least 3 s until the progress dialog closes, prints the field, the texts of any showing
 * dialog, the last toast and any enqueued download, then draws the screen with the dialog on top
 * into target/screen.png.
 */
package com.download.tdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app's start in Robolectric: `mvn -q test -Dtest=StartApp [-Dlink=...]`, as the launcher or a share of the link starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Routes the app's requests to the local VideoService, as in the tests.
        MainActivityTest.useVideoService();
        String link = System.getProperty("link");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The wait ends only when both 3 s have passed and no progress dialog shows; waitFor still
        // gives up after about 10 s.
        long settled = System.currentTimeMillis() + 3000;
        MainActivityTest.waitFor(() -> !activity.pd.isShowing() && System.currentTimeMillis() > settled);

        System.out.println("Field: " + activity.edittxt.getText());
        // The latest dialog may be the video dialog or the rate prompt, whichever was shown last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // lastDownload is read only when something was enqueued, as it holds the id of that
        // request.
        if (shadowOf(dm).getRequestCount() > 0)
            System.out.println("Enqueued download: " + shadowOf(shadowOf(dm).getRequest(ReflectionHelpers.<Long>getField(activity, "lastDownload"))).getUri());

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes this drawing produce real pixels at the size the activity's
        // window was laid out to.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog lives in its own window, not in the activity's view tree, so it is drawn
        // separately.
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen; for example a 480-pixel-wide screen and a
            // 400-pixel-wide dialog shift it right by 40.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, so the target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static String texts(View view) {
        // Walks the view tree depth first, collecting every TextView's text in order, for example
        // " [A sample tweet video] [Download]".
        String texts = view instanceof TextView ? " [" + ((TextView) view).getText() + "]" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts += texts(((ViewGroup) view).getChildAt(i));
        return texts;
    }
}
