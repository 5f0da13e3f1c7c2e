/*
 * Starts MainActivity under Robolectric with native graphics and idles the main looper until the
 * list's adapter has more than two entries and its last child is fully opaque. It then prints
 * every visible non-empty text and draws the window into a PNG. AppTest's waitFor does the idling,
 * so network answers and animations advance only during those waits.
 */
package com.caldevik.guokereader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevik.guokereader.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): MainApplication and MainActivity under Robolectric, against the site
 * stand-in. Waits for the first section to load, prints the texts on screen and saves
 * target/screen.png. Run by start.sh; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.gr_list_view);
        // The adapter's count includes any header views the list has.
        waitFor(() -> list.getAdapter().getCount() > 2);
        // The rows swing in, timed by the wall clock.
        waitFor(() -> list.getChildCount() > 2 && list.getChildAt(list.getChildCount() - 1).getAlpha() == 1f);
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // Measures and lays out again at the window's current size, so the drawing reflects the
        // final state of every view.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must already exist, or
        // FileOutputStream throws.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Skips an invisible or gone view together with its whole subtree, so a hidden parent also
        // hides its children's texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
