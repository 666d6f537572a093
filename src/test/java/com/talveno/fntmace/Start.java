/*
 * Renders the launched screen on a fixed 320 × 470 canvas and prints the toolbar title, the
 * now-playing line and each laid-out row.
 */
package com.talveno.fntmace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: launches the app as Android's launcher does, with the media stand-in
 * running, prints what the screen shows and draws it to target/screen.png. Not a test: run it
 * with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MediaServer.start();
        Host.start();
        Audio466830 screen = Host.launch();
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // The result of until is ignored, so the run continues even if no rows arrive within 10 s.
        Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        Host.run();
        View root = screen.getWindow().getDecorView();
        // An exact measure and layout give the window a fixed size, so the rows are laid out and
        // the drawing has bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);

        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        // Only the rows that were laid out within 470 pixels are children of the list, so only
        // those are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.audio_item_title);
            TextView description = list.getChildAt(i).findViewById(R.id.audio_item_description);
            System.out.println("Row " + i + ": " + title.getText() + " | " + description.getText());
        }
        // The bitmap matches the laid-out size, so the whole window fits onto it.
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/screen.png");
    }
}
