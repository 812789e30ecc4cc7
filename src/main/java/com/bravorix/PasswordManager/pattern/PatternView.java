/*
 * A 3x3 pattern-lock view. A touch down clears the previous pattern. Each down or move event then
 * hit-tests all nine cells against the finger, and every newly hit cell is marked in the
 * CellManager and appended to the ordered list. On release the listener is told, and it reads the
 * result through getPatternString. The list and the manager's drawn flags are always changed
 * together, so a cell is in the list exactly when it is marked, and onDraw paints both.
 */
package com.bravorix.PasswordManager.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.bravorix.PasswordManager.pattern.cells.CellManager;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {
    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    /**
     * Three rows and three columns give nine cells, with indices 0 to 8 in getPatternString.
     */
    private static final int SIZE = 3;
    private final CellManager manager = new CellManager(SIZE, SIZE);
    /**
     * Cells in the order the finger reached them; a cell is added only while the manager says it
     * is not drawn, so none repeats.
     */
    private final List<CellManager.Cell> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;
    private boolean tactileFeedback;
    /**
     * True from down until up; it gates the loose segment drawn from the last cell to the finger.
     */
    private boolean dragging;
    /**
     * The latest touch position, which is the free end of that loose segment.
     */
    private float touchX, touchY;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.WHITE);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(4);
        pathPaint.setColor(Color.WHITE);
        pathPaint.setStrokeWidth(8);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setPathColor(int color) {
        pathPaint.setColor(color);
    }

    public void setDotColor(int color) {
        dotPaint.setColor(color);
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    // Cell indices (row * 3 + column) in drawing order joined by "-", e.g. "0-1-2-5-8",
    // so the stored setting is never a plain number that would lose leading zeros.
    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (CellManager.Cell cell : pattern) {
            if (sb.length() > 0) {
                sb.append('-');
            }
            sb.append(cell.row * SIZE + cell.column);
        }
        // An empty pattern yields an empty string.
        return sb.toString();
    }

    public void clearPattern() {
        // Both are cleared together so the ordered list and the drawn flags stay in step.
        pattern.clear();
        manager.clear();
        invalidate();
    }

    private float centerX(CellManager.Cell cell) {
        // A cell's center sits halfway across its third of the view: in a 300-pixel-wide view,
        // column 2 centers at (2 + 0.5) * 300 / 3 = 250.
        return (cell.column + 0.5f) * getWidth() / SIZE;
    }

    private float centerY(CellManager.Cell cell) {
        return (cell.row + 0.5f) * getHeight() / SIZE;
    }

    private float radius() {
        // The hit radius is 30% of a cell's shorter side: a 300x300 view has 100-pixel cells and a
        // radius of 30, so neighbouring hit circles (centers 100 apart) never overlap.
        return 0.3f * Math.min(getWidth(), getHeight()) / SIZE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch always discards the previous pattern before any hit-testing.
            clearPattern();
        }
        touchX = event.getX();
        touchY = event.getY();
        // Only cells within the radius at a sampled touch point are taken, so a cell the finger
        // crosses between two move events can be passed over.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            dragging = true;
            float r = radius();
            for (int row = 0; row < SIZE; row++) {
                for (int col = 0; col < SIZE; col++) {
                    CellManager.Cell cell = manager.get(row, col);
                    // The test is Euclidean distance to the cell center; already drawn cells are
                    // skipped, which keeps each cell to one entry.
                    if (!manager.isDrawn(cell) && Math.hypot(touchX - centerX(cell), touchY - centerY(cell)) <= r) {
                        manager.draw(cell, true);
                        pattern.add(cell);
                        if (tactileFeedback) {
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            dragging = false;
            // The listener gets no data, so it must call getPatternString itself; a release that
            // touched no cell does not notify it.
            if (!pattern.isEmpty() && listener != null) {
                listener.onPatternDetected();
            }
        }
        invalidate();
        // Returning true claims the gesture, so the view keeps receiving the move and up events
        // that follow the down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        CellManager.Cell last = null;
        // Path segments are drawn first so that the dots and rings painted afterwards sit on top
        // of the lines.
        for (CellManager.Cell cell : pattern) {
            if (last != null) {
                canvas.drawLine(centerX(last), centerY(last), centerX(cell), centerY(cell), pathPaint);
            }
            last = cell;
        }
        // The trailing segment to the finger is drawn only while dragging and only once at least
        // one cell is in the pattern.
        if (dragging && last != null) {
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, pathPaint);
        }
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                CellManager.Cell cell = manager.get(row, col);
                // Every cell gets a dot a quarter of the hit radius; marked cells also get a ring
                // at the full radius.
                canvas.drawCircle(centerX(cell), centerY(cell), r / 4, dotPaint);
                if (manager.isDrawn(cell)) {
                    canvas.drawCircle(centerX(cell), centerY(cell), r, circlePaint);
                }
            }
        }
    }
}
