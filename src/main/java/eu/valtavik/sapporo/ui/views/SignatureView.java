/*
 * Records touch strokes into one Path, which onDraw paints over a white background; getBitmap
 * renders the same path into a bitmap. onTouchEvent extends the path for each gesture and calls
 * onSigned the first time a finger lifts.
 */
package eu.valtavik.sapporo.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: draws finger strokes in black on white. onSigned runs once, after the first
 * stroke.
 */
public class SignatureView extends View {

    /**
     * Strokes from all gestures add up here; nothing in this class resets it.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable onSigned;
    private boolean signed;

    public SignatureView(Context context, Runnable onSigned) {
        super(context);
        this.onSigned = onSigned;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp, converted to pixels so the line has the same physical width on any density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // A tap alone leaves a dot.
                path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Also adds the points batched since the last event; without them, fast strokes
                // would become long straight segments.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (!signed) {
                    signed = true;
                    onSigned.run();
                }
                break;
            // Other actions, such as a cancel or a second finger, are not consumed and cause no
            // redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * The signature at the view's size, on white.
     */
    public Bitmap getBitmap() {
        // The size is 0 before layout, and createBitmap rejects a zero size, hence the minimum of
        // 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view's background is not part of the bitmap, so white is painted explicitly.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
