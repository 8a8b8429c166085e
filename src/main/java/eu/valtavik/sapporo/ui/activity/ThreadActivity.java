/*
 * Shows one thread of a chat as a window inset by margins, on top of what NativeChatActivity
 * provides, and is started for a result by the start helper. It adds a deleting mode: instead of
 * showing a support action mode, startSupportActionMode keeps the callback and switches the action
 * bar to an empty title and default up icon. The home button or the end of an action mode switches
 * back and calls the callback's onDestroyActionMode. The deleting flag survives recreation through
 * the saved instance state. While it is alive it listens for local remote_alarm_delete broadcasts
 * and, when the alarm id matches this thread's chat id, shows a toast, sets
 * RESULT_CODE_MESSAGE_DELETED and closes.
 */
package eu.valtavik.sapporo.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.valtavik.sapporo.R;
import eu.valtavik.sapporo.data.model.Chat;
import eu.valtavik.sapporo.misc.utils.ThemeUtils;
import eu.valtavik.sapporo.ui.fragment.NativeChatFragment;

public class ThreadActivity extends NativeChatActivity {

    /**
     * Request code passed to startActivityForResult by start, so the starting activity can
     * recognise this result.
     */
    public static final int REQUEST_CODE = 8;
    /**
     * Result code set by notifyParent when a remote delete closes the thread.
     */
    public static final int RESULT_CODE_MESSAGE_DELETED = 8;
    private static final String DELETING_MODE_KEY = "deleting";

    /**
     * True while the delete item replaces the other menu items; changed only through
     * setDeletingModeOn and setDeletingModeOff and persisted under DELETING_MODE_KEY.
     */
    private boolean deletingModeOn;

    // Closes this thread when its alarm is deleted remotely
    private boolean mBroadcastReceiverRegistered;
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("remote_alarm_delete".equals(intent.getAction())) {
                // Both ids default to 0 when their extra is missing; the threadId > 0 check keeps
                // a missing id from matching a missing alarm id.
                long alarmId = intent.getLongExtra("alarm", 0);
                long threadId = getIntent().getLongExtra("id", 0);
                if (threadId > 0 && threadId == alarmId) {
                    // Posting to the main looper runs the toast, the result and finish on the UI
                    // thread after onReceive has returned.
                    Handler toastHandler = new Handler(ThreadActivity.this.getMainLooper());
                    toastHandler.post(() -> {
                        Toast.makeText(ThreadActivity.this, R.string.action_remote_alarm_delete, Toast.LENGTH_LONG).show();
                        notifyParent();
                        finish();
                    });
                }
            }
        }
    };

    /**
     * Callback captured by startSupportActionMode; setDeletingModeOff is where it is told that the
     * mode has ended.
     */
    private ActionMode.Callback actionModeCallback;

    /**
     * The fragment travels as a live Binder in the extras next to the chat fields; note that "id"
     * carries the chat id and "thread" carries the id argument. The result comes back to context
     * under REQUEST_CODE.
     */
    public static void start(Activity context, Chat chat, long id, NativeChatFragment parent) {
        Bundle b = new Bundle();
        b.putBinder("binder", new Binder(parent));
        context.startActivityForResult(new Intent(context, ThreadActivity.class)
                .putExtras(b)
                .putExtra("id", chat.getId())
                .putExtra("user1", chat.getUser1())
                .putExtra("user2", chat.getUser2())
                .putExtra("group_id", chat.getGroupId())
                .putExtra("thread", id)
                .putExtra("name", chat.getName()), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar();
        addMarginsToThreadWindow();

        // The flag pairs this registration with the single unregister in onDestroy, so the
        // receiver is unregistered only if it was registered.
        if (!mBroadcastReceiverRegistered) {
            mBroadcastReceiverRegistered = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mBroadcastReceiver,
                    new IntentFilter("remote_alarm_delete"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mBroadcastReceiverRegistered) {
            mBroadcastReceiverRegistered = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_thread, menu);
        // Show only the delete button while deleting mode is on, and tint the menu icons with the theme colors
        menu.findItem(R.id.action_delete).setVisible(deletingModeOn);
        menu.findItem(R.id.action_send_file).setVisible(!deletingModeOn);
        menu.findItem(R.id.action_share_location).setVisible(!deletingModeOn);
        ThemeUtils.setThemeColorsToIconsInMenu(this, menu, new int[]{R.id.action_share_location, R.id.action_send_file, R.id.action_delete});
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as a step back: it leaves deleting mode first and closes the thread only when
        // the mode is already off.
        if (item.getItemId() == android.R.id.home) {
            if (deletingModeOn) {
                setDeletingModeOff();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Replaces the support action mode with the deleting mode of this window
    @Nullable
    @Override
    public ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback) {
        actionModeCallback = callback;
        setDeletingModeOn();
        // No ActionMode object is created, so the caller gets null; the mode ends through
        // setDeletingModeOff, which the home button and onSupportActionModeFinished call.
        return null;
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode actionMode) {
        super.onSupportActionModeFinished(actionMode);
        setDeletingModeOff();
    }

    public void setDeletingModeOn() {
        deletingModeOn = true;
        // Only the title and home icon change here; the menu items follow deletingModeOn the next
        // time onCreateOptionsMenu runs.
        setActionBar();
    }

    // Returns to the normal menu and tells the action mode callback that the deleting mode has ended
    public void setDeletingModeOff() {
        deletingModeOn = false;
        setActionBar();
        if (actionModeCallback == null) return;
        // The callback receives null as its ActionMode because startSupportActionMode never
        // created one.
        actionModeCallback.onDestroyActionMode(null);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(DELETING_MODE_KEY, deletingModeOn);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A bundle without the key leaves deleting mode off.
        boolean savedDeletingMode = savedInstanceState.containsKey(DELETING_MODE_KEY) && savedInstanceState.getBoolean(DELETING_MODE_KEY);
        if (savedDeletingMode) {
            // onRestoreInstanceState runs after onCreate, so this reapplies the deleting-mode
            // action bar over the normal one that onCreate set.
            setDeletingModeOn();
        }
    }

    private void addMarginsToThreadWindow() {
        Rect rect = new Rect();
        View view = viewBinding.getRoot();
        view.getWindowVisibleDisplayFrame(rect);
        // Add margin to thread window, 5 percent of the visible display height
        int smallerDimension = rect.height();
        // For example, a visible frame 2000 px high gives a 100 px margin on all four sides.
        int margin = (int)(smallerDimension * 0.05);
        // Width wraps the content while height fills the parent, less the margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
    }

    private void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (deletingModeOn) {
                // A resource id of 0 makes the action bar fall back to the theme's default up
                // indicator.
                actionBar.setHomeAsUpIndicator(0);
                actionBar.setTitle("");
            } else {
                setCloseThreadIcon();
                actionBar.setTitle(R.string.thread);
            }
        }
    }

    private void setCloseThreadIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Drawable closeThreadIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_white, null);
            if (closeThreadIcon != null) {
                // Tinted with the theme foreground color so the close icon matches the current
                // theme.
                closeThreadIcon.setTint(ThemeUtils.getThemeForegroundColor(this));
                actionBar.setHomeAsUpIndicator(closeThreadIcon);
            } else {
                // Case when Drawable was not retrieved, set the icon without theme tinting
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white);
            }
        }
    }

    private void notifyParent() {
        Intent intent = new Intent();
        // The empty intent carries only the result code, which reaches the starting activity once
        // finish runs.
        setResult(RESULT_CODE_MESSAGE_DELETED, intent);
    }

    /**
     * Wraps the NativeChatFragment given to start so that it can be stored in the extras bundle as
     * a Binder.
     */
    public static class Binder extends android.os.Binder {
        public final NativeChatFragment parent;

        public Binder(NativeChatFragment parent) {
            this.parent = parent;
        }
    }
}
