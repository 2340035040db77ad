package com.mitemex.android.bibleis;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mitemex.android.bibleis.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (not part of the test run): starts the stand-in server, then does the host's
 * part of Android under Robolectric. It launches LaunchActivity as the launcher would, builds each
 * activity that the app then starts in turn, and writes a screenshot of each screen to target/screens.
 * Run it with: mvn -B -Pstart test   (-Dport=N picks the stand-in server's port).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        int port = StandInServer.start(Integer.getInteger("port", 8089));
        System.out.println("Stand-in server on http://127.0.0.1:" + port);
        Application app = RuntimeEnvironment.getApplication();
        File screens = new File("target/screens");
        screens.mkdirs();

        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LaunchActivity.class);
        for (int step = 1; next != null && step <= 10; step++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().visible().get();
            settle();
            String name = String.format("%02d-%s.png", step, type.getSimpleName());
            screenshot(activity, new File(screens, name));
            System.out.println("Screen " + name);
            next = shadowOf(app).getNextStartedActivity();
        }
        StandInServer.stop();
    }

    /** Lets the app's background work finish and its results reach the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
