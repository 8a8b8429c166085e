/*
 * Lets the user photograph a QR code and hands its text back to a handler supplied by the caller.
 * startWithBinder packs the ResultHandler into a QrWrapper binder extra. onCreate unpacks it and,
 * on first creation only, asks the camera app to write a JPEG into the cache directory through a
 * FileProvider URI. onPictureTaken then runs decode on a computation thread and delivers the text
 * to the handler on the main thread. It then deletes the file and finishes, whether or not a code
 * was found.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.BundleCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.misc.WrapperBinder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Takes a picture with the system camera app and reads the QR code in it. The text goes to the
 * ResultHandler that arrives inside a Binder extra; the activity closes either way.
 */
public class QrScannerActivity extends AppCompatActivity {
    /**
     * Shared by startWithBinder and onCreate; only a QrWrapper stored under this key lets the
     * activity go on.
     */
    private static final String EXTRA_BINDER_KEY = "key_binder";
    // Longest picture side decoded; larger pictures are subsampled.
    private static final int MAX_SIDE = 2048;

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires. The callback gets true only when the camera app reports
     * the picture saved.
     */
    private final ActivityResultLauncher<Uri> takePicture =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onPictureTaken);
    private ResultHandler resultHandler;
    /**
     * One fixed name in the cache directory, so each scan overwrites the previous picture.
     */
    private File photoFile;
    /**
     * Held so onDestroy can dispose a decode that is still running.
     */
    private Disposable decoding;

    public static void startWithBinder(Context context, QrWrapper wrapper) {
        Bundle b = new Bundle();
        BundleCompat.putBinder(b, EXTRA_BINDER_KEY, wrapper);
        context.startActivity(new Intent(context, QrScannerActivity.class).putExtras(b));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        IBinder binder = extras != null ? BundleCompat.getBinder(extras, EXTRA_BINDER_KEY) : null;
        // Without the handler (e.g. after the process was restarted) there is nobody to answer.
        if (!(binder instanceof QrWrapper)) {
            finish();
            return;
        }
        // The cast is guarded by the instanceof check above.
        resultHandler = ((QrWrapper) binder).data;
        photoFile = new File(getCacheDir(), "qr_scan.jpg");

        // A recreated activity is still waiting for the camera result.
        if (savedInstanceState == null) {
            try {
                // The FileProvider URI lets the camera app write into the app's cache file. If no
                // app handles the capture intent, launch throws ActivityNotFoundException and the
                // activity closes after a toast.
                takePicture.launch(FileProvider.getUriForFile(this, "eu.valtavik.sapporo.fileprovider", photoFile));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.mdo_file_chooser_not_found, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (decoding != null) {
            // Disposing also runs the doFinally action, which deletes the photo and calls finish.
            decoding.dispose();
        }
        super.onDestroy();
    }

    private void onPictureTaken(Boolean taken) {
        // taken is false or null when the capture was cancelled or failed.
        if (!Boolean.TRUE.equals(taken) || resultHandler == null) {
            finish();
            return;
        }
        // Decoding runs off the main thread; the handler and the toast run on it.
        decoding = Single.fromCallable(() -> decode(photoFile))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    //noinspection ResultOfMethodCallIgnored
                    photoFile.delete();
                    // Runs after success, error or disposal, so every scan ends with the cached
                    // picture gone and the activity closed.
                    finish();
                })
                .subscribe(text -> resultHandler.handle(text), throwable -> {
                    // Errors include NotFoundException from decode and the IOException for an
                    // unreadable picture.
                    Timber.w(throwable, "No QR code read");
                    Toast.makeText(this, R.string.qr_code_not_found, Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Throws com.google.zxing.NotFoundException when the picture holds no readable QR code.
     */
    private static String decode(File file) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits MAX_SIDE. Example: a 4000x3000 photo
        // gives 4000/1 > 2048, then 4000/2 = 2000, so it is decoded at size 2, about 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // null when the file is missing or not an image; the exception turns this into an error
        // for the subscriber.
        if (bitmap == null) {
            throw new IOException("Picture could not be read");
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels have been copied into the array, so the bitmap's memory is freed before the
        // slower QR decode runs.
        bitmap.recycle();

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes ZXing spend more time searching, for accuracy over speed.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new QRCodeReader().decode(image, hints).getText();
    }

    /**
     * Called on the main thread with the decoded text; never called when no code was read.
     */
    public interface ResultHandler {
        void handle(String result);
    }

    public static class QrWrapper extends WrapperBinder<ResultHandler> {
        public QrWrapper(ResultHandler data) {
            super(data);
        }
    }
}
