package com.mivorio.dev842139.app1070169;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the launcher's home screen lists the six screens and opens each.
 * Run with -Dscreen=TITLE to open one screen from the home screen, print its texts and
 * save a PNG of it in target/screens (without it, the home screen itself is shown). The host's
 * side runs meanwhile (TestHost): the local server serves the M3U lists, so the expandable screens
 * show their expanded rows, and the services the screen starts run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** The host's side: the local server, the bound AudioService, the started services run. */
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void homeOpensEveryScreenWithItsTitleAndUpLeadsBack() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = TestHost.findList(home.getWindow().getDecorView());
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            String title = list.getAdapter().getItem(i).toString();
            Activity screen = host.open(title).get();
            assertEquals(Activity000.SCREENS[i], screen.getClass());
            assertEquals(title, screen.getTitle().toString());
            ((MivorioActivity) screen).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        }
    }

    @Test
    public void showScreen() throws Exception {
        String wanted = System.getProperty("screen", "");
        Activity shown = wanted.isEmpty() ? Robolectric.buildActivity(Activity000.class).setup().get() : host.open(wanted).get();
        View root = shown.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts.add(shown.getTitle().toString());
        collectTexts(root, texts);
        System.out.println("Screen " + shown.getClass().getSimpleName() + ": " + texts);
        File png = new File("target/screens/" + shown.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.webkit.WebView) {
            // Robolectric's WebView draws nothing; the page it loaded stands for its content.
            texts.add("page " + ((android.webkit.WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
