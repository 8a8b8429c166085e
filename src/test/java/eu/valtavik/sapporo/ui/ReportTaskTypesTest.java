/*
 * Drives the report tab of one message through each task type in turn: a number, a date, a
 * signature, a file attachment, a camera photo and a QR scan. After each input it polls the server
 * until the answer for that task arrives. All steps share the one message activity opened by
 * ReportTaskSyncTest.openReport. Each later row is only looked up after the previous answer has
 * been confirmed on the server. waitForHub makes the sync job run on every poll, so uploads do not
 * wait on the scheduler.
 */
package eu.valtavik.sapporo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.host.Host;
import eu.valtavik.sapporo.host.HostJobScheduler;
import eu.valtavik.sapporo.service.MdoSyncService;
import eu.valtavik.sapporo.ui.activity.QrScannerActivity;
import eu.valtavik.sapporo.ui.activity.SignatureActivity;
import eu.valtavik.stub.server.StubServer;

/** A number, a date, a signature, an attachment, a photo and a scanned QR code filled in the report tab reach the hub in the form the app sends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ReportTaskTypesTest {
    /**
     * A new server is taken for each test instance and stopped in stop() after the test.
     */
    private final StubServer server = Host.server();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Each poll first runs the pending MdoSyncService work through HostJobScheduler and then
     * checks the condition. Because of the short-circuit &&, the condition is only evaluated when
     * runWork returns zero or more.
     */
    private void waitForHub(String what, java.util.function.BooleanSupplier condition) {
        Host.waitUntil(what, () -> HostJobScheduler.runWork(MdoSyncService.class) >= 0 && condition.getAsBoolean());
    }

    @Test
    public void filledTypesReachHub() throws Exception {
        // The Records row is clicked before any task row is looked up.
        Activity message = ReportTaskSyncTest.openReport(server);
        ReportTaskSyncTest.waitForRow(message, "Records").performClick();

        EditText count = ReportTaskSyncTest.waitForRow(message, "Pallet count").findViewById(R.id.response_field);
        // Focus enters the field before the text is set and then moves to the focusEater view,
        // like a user who types and moves on. The wait below expects the value on the server after
        // that focus change.
        count.requestFocus();
        count.setText("12.5");
        message.findViewById(R.id.focusEater).requestFocus();
        waitForHub("the number", () -> server.taskResponse(324).equals("12.5"));

        ReportTaskSyncTest.waitForRow(message, "Inspection date").performClick();
        DatePickerDialog picker = (DatePickerDialog) Host.dialog();
        // Calendar.MAY is month index 4, so the date picked is 20 May 2026.
        picker.updateDate(2026, Calendar.MAY, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForHub("the date", () -> !server.taskResponse(325).isEmpty());
        Calendar day = Calendar.getInstance();
        // The response is parsed as seconds since the epoch and multiplied by 1000 into
        // milliseconds, then read in the default time zone.
        day.setTimeInMillis(Long.parseLong(server.taskResponse(325)) * 1000);
        // Calendar.MONTH is zero-based, so May reads back as 4 and the expected string is
        // 2026-4-20.
        assertEquals("2026-4-20", day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DAY_OF_MONTH));

        ReportTaskSyncTest.waitForRow(message, "Inspector signature").performClick();
        SignatureActivity signature = Host.waitFor(SignatureActivity.class);
        // The drawing surface is the first child of the signature container.
        View pad = ((ViewGroup) signature.findViewById(R.id.signature)).getChildAt(0);
        // One stroke runs from (10,10) to (80,60): down at t, a move at t+50 ms and up at t+100
        // ms. All three share the downTime t, so they form a single gesture.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 80, 60, 0));
        shadowOf(signature).clickMenuItem(R.id.acceptSignature);
        Host.next();
        waitForHub("the signature", () -> server.taskFiles(326).size() == 1);
        // A file entry reads as a name, a space and a size. The signature must be a PNG named by
        // digits with a non-zero size, for example 123.png 480.
        assertTrue(server.taskFiles(326).toString(), server.taskFiles(326).get(0).matches("\\d+\\.png [1-9]\\d*"));

        File report = new File(message.getFilesDir(), "report.pdf");
        // The file holds 15 bytes of text starting with a PDF header, which is why the server must
        // list it as report.pdf 15.
        Files.write(report.toPath(), "%PDF-1.4 report".getBytes());
        ReportTaskSyncTest.waitForRow(message, "Inspection report").performClick();
        // The row starts a GET_CONTENT picker for a result, and the test answers it with the
        // file's Uri as if the user had chosen it.
        ShadowActivity.IntentForResult files = shadowOf(message).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, files.intent.getAction());
        shadowOf(message).receiveResult(files.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
        waitForHub("the attachment", () -> server.taskFiles(327).equals(Collections.singletonList("report.pdf 15")));

        // Camera permission is granted up front. The first entry of the source dialog then leads
        // to an activity started for a result and to an img_ file in the cache.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        ReportTaskSyncTest.waitForRow(message, "Pallet photo").performClick();
        ListView sources = ((AlertDialog) Host.dialog()).getListView();
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
        Host.idle();
        ShadowActivity.IntentForResult camera = shadowOf(message).getNextStartedActivityForResult();
        // The test finds the capture file the app created in its cache and writes a 40x30 JPEG
        // into it. The camera result below carries no data intent.
        File shot = Arrays.stream(message.getCacheDir().listFiles((dir, name) -> name.startsWith("img_"))).findFirst().get();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(message).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The upload must use the capture file's name, followed by a space and its size.
        waitForHub("the photo", () -> server.taskFiles(329).size() == 1 && server.taskFiles(329).get(0).startsWith(shot.getName() + " "));

        ReportTaskSyncTest.waitForRow(message, "Panel code").performClick();
        QrScannerActivity scanner = Host.waitFor(QrScannerActivity.class);
        // The scanner screen itself launches the camera for a result. The photo is supplied as
        // qr_scan.jpg in the scanner's cache together with an empty result.
        camera = shadowOf(scanner).getNextStartedActivityForResult();
        // A 200x200 QR matrix for PANEL-7 is painted pixel by pixel, black for set modules, so the
        // scanner has a real code to decode.
        BitMatrix code = new QRCodeWriter().encode("PANEL-7", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                photo.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(scanner.getCacheDir(), "qr_scan.jpg"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitForHub("the code", () -> server.taskResponse(328).equals("PANEL-7"));
    }
}
