/*
 * Custom RelativeLayout for a voice-message bubble that inflates one of two child layouts, chosen
 * by an integer style attribute, and exposes the play button, progress bar and duration text
 * inside it. Callers drive playback through the getters and keep a paused flag and an original
 * duration string here, which showOriginalDuration writes back into the duration text.
 */
package eu.valtavik.sapporo.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.valtavik.sapporo.R;

public class VoiceMessageView extends RelativeLayout {

    public static int VOICE_MESSAGE_SENT = 1;
    public static int VOICE_MESSAGE_RECEIVED = 2;

    private int voiceMessageType;

    private ImageButton mPlayButton;
    private ProgressBar mProgressBar;
    private TextView mDuration;

    private boolean isPaused;
    private String originalDuration;

    public VoiceMessageView(Context context) {
        super(context);
        init(context);
    }

    public VoiceMessageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray array = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.VoiceMessageView,0,0);

        try {
            // Index 0 is the first attribute of the VoiceMessageView styleable; when it is absent
            // the value is 0 and init inflates nothing. The finally block recycles the array even
            // if reading throws.
            voiceMessageType = array.getInt(0, 0);
        } finally {
            array.recycle();
        }

        init(context);
    }

    public VoiceMessageView(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Only 1 (sent) and 2 (received) add children; any other value leaves this layout empty.
        if (voiceMessageType == VOICE_MESSAGE_SENT) {
            inflate(context, R.layout.voice_message_view_sent, this);
        } else if (voiceMessageType == VOICE_MESSAGE_RECEIVED) {
            inflate(context, R.layout.voice_message_view_received, this);
        }
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        // Runs after the view and its XML children are inflated; each lookup returns null if the
        // inflated layout lacks that id.
        mPlayButton = findViewById(R.id.voiceMessageBtn);
        mProgressBar = findViewById(R.id.progressBar);
        mDuration = findViewById(R.id.voiceMessageLength);
    }

    public ImageButton getPlayButton(){
        return mPlayButton;
    }

    public ProgressBar getProgressBar(){
        return mProgressBar;
    }

    public TextView getDurationView() {
        return mDuration;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    public void setOriginalDuration(String originalDuration) {
        this.originalDuration = originalDuration;
    }

    public void showOriginalDuration() {
        mDuration.setText(originalDuration);
    }
}
