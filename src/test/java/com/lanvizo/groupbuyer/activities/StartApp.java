package com.lanvizo.groupbuyer.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): with the replacement server running, launches the app from its manifest as a
 * device would (MyApplication, then the launcher MainActivity, or the activity named by
 * -Dstart.activity), follows the activities it starts, prints the texts of the screen it reaches
 * and writes a screenshot to target/. Not a test: surefire runs it only when named.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = Device.prepare();
        String name = System.getProperty("start.activity", "MainActivity");
        Class<? extends Activity> type = Class.forName(app.getPackageName() + "." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // follow what the app starts, as the system would, until it rests on one screen
        while (true) {
            Activity current = activity;
            try {
                Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || current.isFinishing());
            } catch (AssertionError settled) {
                break;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Device.texts(root)) {
            if (!text.trim().isEmpty()) {
                System.out.println("  " + text);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }
}
