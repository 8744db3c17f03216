/*
 * Seek bar measured with width and height swapped and drawn on a canvas turned a quarter turn, so
 * it stands upright with the maximum at the top. Touch handling maps the finger's vertical
 * position to progress itself and reports to a listener stored in this class.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalSeekBar extends AppCompatSeekBar {
    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting by the height brings the horizontal bar's drawing
        // into the view's vertical bounds.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs exchanged, then swaps the results back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets swapped sizes so its track length follows the view's height; the
        // unswapped values are saved for setProgress.
        super.onSizeChanged(h, w, oldh, oldw);
        this.savedWidth = w;
        this.savedHeight = h;
        this.savedOldWidth = oldw;
        this.savedOldHeight = oldh;
    }

    protected int savedWidth;
    protected int savedHeight;
    protected int savedOldWidth;
    protected int savedOldHeight;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                try { getParent().requestDisallowInterceptTouchEvent(true); }
                catch(Exception e) { }
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_UP:
                try { getParent().requestDisallowInterceptTouchEvent(false); }
                catch(Exception e) { }

                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Top maps to max and bottom to 0: with max 100 and height 400, a y of 100 gives
                // 100 - 25 = 75. Touches above or below the view give values outside 0 to max and
                // are ignored.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());

                if ((progress >= 0) && (progress <= getMax())) {
                    setProgress(progress);
                    // Re-applies the swapped size so the superclass places the thumb for the new
                    // progress. The listener hears this change twice: from setProgress with
                    // fromUser false, then below with true.
                    onSizeChanged(getWidth(), getHeight(), 0, 0);

                    if (changeListener != null) {
                        changeListener.onProgressChanged(this, progress, true);
                    }
                }
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Kept here because onTouchEvent and setProgress call the listener directly.
     */
    protected OnSeekBarChangeListener changeListener;
    @Override
    public synchronized void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(savedWidth, savedHeight, savedOldWidth, savedOldHeight);
        if (changeListener != null) {
            changeListener.onProgressChanged(this, progress, false);
        }
    }
}
