package eu.valtavik.sapporo.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the app with Robolectric as its Android host. It starts the manifest's launcher
 * as Android does, then does what -Dapp.input says, a ';'-separated list of steps
 * (viewId=text types into a view, click=viewId clicks one, wait=seconds lets the app work),
 * follows the app to the activity in front after each step, prints what the screen shows and
 * saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        for (String step : System.getProperty("app.input", "").split(";")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] kv = step.split("=", 2);
            if (kv[0].equals("click")) {
                Host.click(activity, id(activity, kv[1]));
            } else if (kv[0].equals("wait")) {
                long end = System.currentTimeMillis() + Long.parseLong(kv[1]) * 1000;
                Host.waitUntil("the app", () -> System.currentTimeMillis() > end);
            } else {
                Host.type(activity, id(activity, kv[0]), kv[1]);
            }
            for (Activity next; (next = Host.next()) != null && next != activity; ) {
                activity = next;
            }
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + Host.screen(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
