/*
 * Touch events build the pattern. A touch-down clears any old pattern and starts drawing. Moves
 * and the lift add the dot under the finger if it is new, and the lift hands a copy to the
 * listener. A cancel drops everything. onDraw reads the same state each frame: lines between
 * joined dots, a line from the last dot to the finger while drawing, then every dot. All positions
 * come from one square cell size, so the grid sits centred in whatever box the view gets.
 */
package com.dravevo.redcore.lock.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valtaren.enterplorer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user joins with one finger. Dots are numbered 0..8 row by row; the
 * finished pattern (the dots in the order touched, each at most once) goes to the listener when
 * the finger lifts. The drawn pattern stays shown, red after showError(), until the next touch
 * or clearPattern().
 */
public class GestureLockView extends View {

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot indices 0..8 in touch order, with no repeats.
     */
    private final List<Integer> mPattern = new ArrayList<>();
    private final int mNormalColor;
    private final int mSelectedColor;
    private final int mErrorColor;
    private OnPatternListener mListener;
    /**
     * Set by showError and cleared only by clearPattern, which every touch-down calls.
     */
    private boolean mError;
    /**
     * True from touch-down to lift; moves and the lift add dots only while it is set.
     */
    private boolean mDrawing;
    /**
     * Last finger position, used by onDraw for the line that follows the finger.
     */
    private float mTouchX;
    private float mTouchY;

    public GestureLockView(Context context) {
        this(context, null);
    }

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNormalColor = ContextCompat.getColor(context, R.color.lock_dot_normal);
        mSelectedColor = ContextCompat.getColor(context, R.color.lock_dot_selected);
        mErrorColor = ContextCompat.getColor(context, R.color.lock_dot_error);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    /**
     * Shows the pattern just drawn as wrong.
     */
    public void showError() {
        mError = true;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        mError = false;
        mDrawing = false;
        invalidate();
    }

    /**
     * A third of the shorter side keeps the grid square: a 900x1200 view gets cells of 300.
     */
    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int dot) {
        // The margin centres the three-cell grid; for 900x1200 it is 0, so dot 5 (column 2) has x
        // = 2.5 * 300 = 750.
        return (getWidth() - 3 * cellSize()) / 2 + (dot % 3 + 0.5f) * cellSize();
    }

    private float centerY(int dot) {
        // For 900x1200 the top margin is (1200 - 900) / 2 = 150, so dot 5 (row 1) has y = 150 +
        // 1.5 * 300 = 600.
        return (getHeight() - 3 * cellSize()) / 2 + (dot / 3 + 0.5f) * cellSize();
    }

    /**
     * The dot whose touch circle (a third of the cell around its centre) holds the point, or -1.
     */
    private int dotAt(float x, float y) {
        // With a 300 cell the radius is 100 while centres are 300 apart, so the circles never
        // overlap and at most one dot matches.
        float radius = cellSize() / 3;
        for (int dot = 0; dot < 9; dot++) {
            float dx = x - centerX(dot);
            float dy = y - centerY(dot);
            if (dx * dx + dy * dy <= radius * radius) {
                return dot;
            }
        }
        return -1;
    }

    private void addDotAt(float x, float y) {
        int dot = dotAt(x, y);
        // A dot already joined is skipped, so crossing it again keeps its first place in the
        // order.
        if (dot >= 0 && !mPattern.contains(dot)) {
            mPattern.add(dot);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view does not consume the event, and no pattern is reported.
        if (!isEnabled()) {
            return false;
        }
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts empty and drops the red of the last one.
                clearPattern();
                mDrawing = true;
                addDotAt(mTouchX, mTouchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDrawing) {
                    addDotAt(mTouchX, mTouchY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDrawing) {
                    addDotAt(mTouchX, mTouchY);
                    mDrawing = false;
                    // A gesture that touched no dot is not reported.
                    if (!mPattern.isEmpty() && mListener != null) {
                        // A copy, so a listener may keep the list (CreateGestureLockFragment
                        // stores it) while the next touch-down clears this one.
                        mListener.onPatternDetected(new ArrayList<>(mPattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Drops the unfinished pattern without reporting it.
                clearPattern();
                break;
        }
        invalidate();
        // Consuming the touch-down is what lets the view receive the moves and the lift that
        // follow.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellSize();
        // Lines and selected dots share one color, so showError turns the whole drawn pattern red.
        int activeColor = mError ? mErrorColor : mSelectedColor;
        mLinePaint.setColor(activeColor);
        // With a 300 cell the stroke is 15 pixels wide.
        mLinePaint.setStrokeWidth(cell / 20);
        for (int i = 1; i < mPattern.size(); i++) {
            canvas.drawLine(centerX(mPattern.get(i - 1)), centerY(mPattern.get(i - 1)),
                    centerX(mPattern.get(i)), centerY(mPattern.get(i)), mLinePaint);
        }
        // The line to the finger is drawn only while the finger is down.
        if (mDrawing && !mPattern.isEmpty()) {
            int last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mLinePaint);
        }
        for (int dot = 0; dot < 9; dot++) {
            boolean selected = mPattern.contains(dot);
            mDotPaint.setColor(selected ? activeColor : mNormalColor);
            // With a 300 cell a selected dot has radius 50 and an unselected one 30; both are
            // drawn after the lines, so they sit on top of them.
            canvas.drawCircle(centerX(dot), centerY(dot), selected ? cell / 6 : cell / 10, mDotPaint);
        }
    }

    public interface OnPatternListener {
        /**
         * The dots of a finished pattern in the order they were joined.
         */
        void onPatternDetected(List<Integer> pattern);
    }
}
