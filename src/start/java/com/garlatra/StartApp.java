package com.garlatra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garlatra.activities.MainActivity;
import com.garlatra.helpers.enums.MainNavigationItem;
import com.garlatra.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android would: the stand-in server, the launcher (splash)
 * until it finishes, then the activity it opens. Prints the main screen's title and drawer rows
 * and saves a screenshot to target/start-screenshot.png. Run: ./build.sh -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // StubServer.start returns the base URL it answers on, which is printed here.
        System.out.println("Stand-in server: " + StubServer.start());
        MainActivity main = AppRunner.startApp();
        if (main == null) {
            throw new AssertionError("the splash did not open the main screen");
        }
        // Runs the tasks still queued on the main looper, so the action bar title and the drawer
        // adapter are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ListAdapter drawer = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
        for (int row = 0; row < drawer.getCount(); row++) {
            // The cast holds because the drawer's adapter holds MainNavigationItem values.
            System.out.println("Drawer: " + ((MainNavigationItem) drawer.getItem(row)).title(main));
        }

        View decorView = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the configured screen is 360 by 640 dp
        // at xhdpi, twice as many pixels each way, so about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        File screenshot = new File("target/start-screenshot.png");
        try (OutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality argument has no effect; the try block closes the
            // file even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }
}
