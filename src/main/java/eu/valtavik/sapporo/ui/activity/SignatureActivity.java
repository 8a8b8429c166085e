/*
 * Collects a drawn signature and hands it back as a Bitmap to a ResultHandler supplied by the
 * caller. The caller wraps the handler in the nested Binder and calls startWithBinder, which
 * stores it in the intent extras. onCreate pulls it out again and closes the activity if the
 * binder is missing or of another type. The SignatureView callback sets the ready flag and
 * rebuilds the menu, which swaps in the accept icon and lets the accept item deliver the bitmap
 * and finish.
 */
package eu.valtavik.sapporo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.BundleCompat;
import androidx.viewbinding.ViewBinding;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.databinding.ActivitySignatureBinding;
import eu.valtavik.sapporo.misc.WrapperBinder;
import eu.valtavik.sapporo.ui.utils.InsetsUtils;
import eu.valtavik.sapporo.ui.views.SignatureView;

public class SignatureActivity extends BaseActivity {
    /**
     * Key shared by startWithBinder, which writes the binder, and onCreate, which reads it back.
     */
    private static final String EXTRA_BINDER_KEY = "key_binder";

    private ResultHandler resultHandler;
    private SignatureView signatureView;
    /**
     * Starts false and is set only by the SignatureView callback; it gates both the accept icon
     * and the accept action.
     */
    private boolean ready;

    /**
     * Passes the handler as a live object inside a Binder rather than a serialized extra; within
     * one process the same Binder instance comes back out of the bundle, which is what onCreate's
     * instanceof check relies on.
     */
    public static void startWithBinder(Context context, Binder binder)
    {
        Bundle b = new Bundle();
        BundleCompat.putBinder(b, EXTRA_BINDER_KEY, binder);
        context.startActivity(new Intent(context, SignatureActivity.class)
                .putExtras(b));
    }

    @Override
    protected ViewBinding getBinding()
    {
        return ActivitySignatureBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the accept icon follows
        // the new ready value.
        signatureView = new SignatureView(this, () -> {
            ready = true;
            invalidateOptionsMenu();
        });
        LinearLayout signatureBox = (LinearLayout)findViewById(R.id.signature);

        // Get window dimens and set the signature box
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        // Landscape gives the view the whole box; portrait limits it to a third of the display
        // height, e.g. a 1920 px tall display gives a 640 px box.
        if (width > height) {
            signatureBox.addView(signatureView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            signatureBox.addView(signatureView, LayoutParams.MATCH_PARENT, height/3);
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        InsetsUtils.Companion.setStandaloneToolbarInsetsWithHeightExpansion(toolbar);
        InsetsUtils.Companion.setContentPaddingInRespectToNavigationAndCutouts(signatureBox, this);

        // Get the result handler from the binder passed in the extras
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            IBinder gotBinder = BundleCompat.getBinder(b, EXTRA_BINDER_KEY);
            // A missing extra, or an IBinder that is not this class's Binder, leaves resultHandler
            // null, so the activity finishes instead of keeping the pad open.
            if (gotBinder instanceof Binder) {
                this.resultHandler = ((Binder) gotBinder).data;
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    public interface ResultHandler {
        void handle(Bitmap result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_signature, menu);
        // Until ready, the item keeps whatever icon the menu resource gives it.
        if (ready) {
            menu.findItem(R.id.acceptSignature).setIcon(R.drawable.ic_action_accept_white);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.acceptSignature) {
            if (ready) {
                // The item is disabled before the handler runs, so a repeated tap on it is not
                // handled while the activity is closing.
                item.setEnabled(false);
                resultHandler.handle(signatureView.getBitmap());
                finish();
                return true;
            }
        }
        // Taps on accept before ready, and all other items, fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Typed wrapper that lets a ResultHandler travel in a bundle; the constructor passes it to
     * WrapperBinder, and onCreate reads it back through the data field.
     */
    public static class Binder extends WrapperBinder<ResultHandler> {
        public Binder(ResultHandler data){
            super(data);
        }
    }
}
