package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.stub.server.StubServer;

/** A message's icon is fetched from the server's media/img/icons, kept on disk and shown in the list row. */
@RunWith(RobolectricTestRunner.class)
public class MessageIconTest {
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void listRowShowsTheIconDownloadedFromTheServer() {
        server.createMessage("ben", 10, "Water leak in hall B", "Close the main valve", 2);
        Activity list = ChatTest.loggedIn(server, "anna", "anna-pass-1");
        Host.waitUntil("the orange icon of a normal message in its row", () -> {
            View row = Host.rowWithText(list.getWindow().getDecorView(), "Water leak in hall B");
            // While the list is still loading the row is absent, so a null row yields a null icon
            // and a false poll rather than a NullPointerException.
            Drawable icon = row == null ? null : ((ImageView) row.findViewById(R.id.ivIcon)).getDrawable();
            // getPixel(24, 24) needs a bitmap at least 25 by 25 pixels, since Android's
            // Bitmap.getPixel throws for coordinates outside it.
            return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap().getPixel(24, 24) == 0xfff57c00;
        });
        // File.length() returns 0 for a file that does not exist, so this one check fails both
        // when alarm_normal.png is missing and when it is empty.
        assertTrue(new File(Host.app().getDir("images", Context.MODE_PRIVATE), "alarm_normal.png").length() > 0);
    }
}
