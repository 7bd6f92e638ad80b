/*
 * Launches the app through SystemHost, reads each FlipperItem's front text and checks that the
 * cover has height. It then renders the whole window into a PNG.
 */
package com.cytenix.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, and the README's start command: launches Audio588481 as the system would,
 * prints what its screen shows and draws it into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startShowsCoverAndOneItemPerShippedTrack() throws Exception {
        try (SystemHost host = new SystemHost()) {
            Audio588481 activity = host.launch();
            LinearLayout items = activity.findViewById(R.id.items);
            System.out.println("== " + activity.getTitle());
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < items.getChildCount(); i++) {
                FlipperItem item = (FlipperItem) items.getChildAt(i);
                // getCurrentView() is the front TextView only while no item has been tapped; a
                // flipped item would make this cast fail.
                shown.append(((TextView) item.getCurrentView()).getText()).append('\n');
            }
            System.out.print(shown);
            // Three items, each shown as title then status, e.g. "Morning\nREADY"; the string ends
            // with the newline added after the last item.
            assertEquals("Morning\nREADY\nRiver\nREADY\nNight\nREADY\n", shown.toString());
            View cover = activity.findViewById(R.id.cover);
            assertTrue(cover.isShown() && cover.getHeight() > 0);


            View screen = activity.getWindow().getDecorView();
            // The decor view must already be laid out, since a zero width or height makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // A relative path, resolved against the test's working directory; if target doesn't
            // exist, the stream can't be opened.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen drawn into target/screen.png");
        }
    }
}
