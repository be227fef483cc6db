/*
 * Runs LockListActivity under Robolectric with native graphics and has the StandInLock advertise.
 * Once the list shows one row, it lays the window out at 480 by 800 pixels, prints every visible
 * text and writes the drawn window as a PNG. It makes no assertions: it fails only if a wait times
 * out or the file cannot be written.
 */
package com.eltetia.android.ota_client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltetia.android.ota_client.standin.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: the launcher with the stand-in lock advertising. It
 * prints the texts on the screen and saves target/lock-list.png. Run through the README's start
 * command; surefire's default run leaves it out (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LockTestSupport support = new LockTestSupport();
        OtaPrefs.acceptTerms(support.app);
        ActivityController<LockListActivity> controller = Robolectric.buildActivity(LockListActivity.class).setup();
        LockTestSupport.waitFor(StandInLock::isScanning);
        support.lock.advertise(LockTestSupport.SIGNATURE, -58);
        // A single row means the scan has found the lock and the list has been filled.
        LockTestSupport.waitFor(() -> ((android.widget.ListView) controller.get().findViewById(
                com.eltetia.secure.otaclient.R.id.lock_list)).getCount() == 1);
        View root = controller.get().getWindow().getDecorView();
        // Exact measure specs fix the layout to the bitmap's size, so draw fills the whole 480 by
        // 800 image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if the target folder does not exist, the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/lock-list.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/lock-list.png");
        controller.pause();
    }

    /**
     * Walks the view tree depth first and prints each shown TextView that has text. Buttons and
     * edit fields extend TextView, so they are printed too; empty and hidden views are skipped.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
