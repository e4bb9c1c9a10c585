/*
 * Holds two models of the detection area, chosen by isHX. One is a list of rectangles in video
 * pixels with a parallel list of selection flags; the other is a row-major boolean cell array.
 * parse rebuilds both from areaString, touch handling edits them, onDraw renders whichever
 * applies, and getAreaString writes out the current edits. toView and toVideo map rectangles
 * between video pixels and the padded content box. setVideoSize must come before setAreaString, or
 * parsed rectangles are clamped against the old size.
 */
package com.ralvazo.m7.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Motion-detection area editor over a camera snapshot, kept at the aspect given to resetImageView.
 * Chip 71 (param.cgi) cameras have up to four rectangles m1..m4 in video pixels: a drag draws one,
 * a tap selects or unselects one; they are read from the getmdattr reply (var mN_enable/_x/_y/_w/_h)
 * and written back as "&cmd=setmdattr&-enable=&-name=&-x=&-y=&-w=&-h=&-s=" for each of the four.
 * Other cameras have a grid of resetImageView's columns x rows cells (16 x 9), whose MDArea text is
 * one '0' or '1' per cell, row by row from the top left; a drag or tap sets the covered cells, or
 * clears them when setSetMotion(false).
 */
public class M7MDPic extends ImageView {
    private static final int MAX_AREAS = 4;

    /**
     * After parse, cells is always cols * rows long; both values also set the view's aspect in
     * onMeasure.
     */
    private int cols = 16;
    private int rows = 9;
    private int chipType = M7NB.M7_CHIP_HX;
    /**
     * The coordinate space of the rectangles. Areas are clamped to it both on parse and on drag.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private String areaString = "";
    /**
     * areas and selected are parallel lists: selected at index i belongs to areas at index i, so
     * every add or remove must touch both.
     */
    private final List<Rect> areas = new ArrayList<Rect>();
    private final List<Boolean> selected = new ArrayList<Boolean>();
    private boolean[] cells = new boolean[cols * rows];
    /**
     * When true, a gesture sets cells or adds a rectangle. When false, it clears cells, and a drag
     * adds no rectangle.
     */
    private boolean setMotion = true;
    private boolean dragging;
    private float downX, downY, curX, curY;
    /**
     * The platform distance a finger may move before a touch counts as a drag instead of a tap.
     */
    private final int touchSlop;
    private final Paint fill = new Paint();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    public M7MDPic(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        line.setStyle(Paint.Style.STROKE);
        line.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    private boolean isHX() {
        return chipType == M7NB.M7_CHIP_HX;
    }

    /** Sets the view's aspect, which is also the grid of columns x rows for non-71 cameras. */
    public void resetImageView(int columns, int rowCount) {
        // Non-positive sizes are ignored, which also keeps onMeasure and markCells from dividing
        // by zero.
        if (columns <= 0 || rowCount <= 0) {
            return;
        }
        // Only a changed grid triggers parse, which drops unsaved edits; calling again with the
        // same size keeps them.
        if (columns != cols || rowCount != rows) {
            cols = columns;
            rows = rowCount;
            parse();
        }
        requestLayout();
        invalidate();
    }

    public void setChipType(int type) {
        chipType = type;
        invalidate();
    }

    public void setVideoSize(int width, int height) {
        // Does not reparse, so rectangles already loaded keep the clamp of the earlier size.
        if (width > 0 && height > 0) {
            videoWidth = width;
            videoHeight = height;
        }
    }

    public void setAreaString(String area) {
        areaString = area == null ? "" : area;
        parse();
        invalidate();
    }

    private void parse() {
        areas.clear();
        selected.clear();
        // A fresh array drops grid edits just as the clears drop rectangle edits.
        cells = new boolean[cols * rows];
        if (isHX()) {
            for (int i = 1; i <= MAX_AREAS; i++) {
                String m = "m" + i + "_";
                // 0 is passed as the default to getParamIntValue. The origin is raised to at least
                // 0 and the far edge capped at the video size; e.g. m2_x=1200 and m2_w=200 on
                // width 1280 give a right edge of 1280.
                int x = Math.max(0, M7NB.getParamIntValue(areaString, m + "x", 0));
                int y = Math.max(0, M7NB.getParamIntValue(areaString, m + "y", 0));
                int r = Math.min(videoWidth, x + M7NB.getParamIntValue(areaString, m + "w", 0));
                int b = Math.min(videoHeight, y + M7NB.getParamIntValue(areaString, m + "h", 0));
                // Disabled or empty rectangles are skipped, so list indices need not match the mN
                // numbers.
                if (M7NB.getParamIntValue(areaString, m + "enable", 0) == 1 && r > x && b > y) {
                    areas.add(new Rect(x, y, r, b));
                    selected.add(false);
                }
            }
        } else {
            // Characters past cols * rows are ignored, and cells past the end of the string stay
            // clear; any character but '1' reads as clear.
            for (int i = 0; i < cells.length && i < areaString.length(); i++) {
                cells[i] = areaString.charAt(i) == '1';
            }
        }
    }

    /** Chip 71: the four setmdattr commands; others: the MDArea cell string. */
    public String getAreaString(int sensitivity) {
        StringBuilder sb = new StringBuilder();
        if (isHX()) {
            // Always writes four commands, renumbering areas 1..n in list order. With two areas,
            // names 3 and 4 go out with enable=0 and a zero rectangle, so deleted areas are
            // switched off on the camera.
            for (int i = 0; i < MAX_AREAS; i++) {
                Rect a = i < areas.size() ? areas.get(i) : new Rect();
                sb.append(String.format(Locale.US, "&cmd=setmdattr&-enable=%d&-name=%d&-x=%d&-y=%d&-w=%d&-h=%d&-s=%d",
                        i < areas.size() ? 1 : 0, i + 1, a.left, a.top, a.width(), a.height(), sensitivity));
            }
        } else {
            for (boolean cell : cells) {
                sb.append(cell ? '1' : '0');
            }
        }
        return sb.toString();
    }

    public void deleteAll() {
        areas.clear();
        selected.clear();
        Arrays.fill(cells, false);
        invalidate();
    }

    public void deleteSelected() {
        // Walks backwards so a removal does not shift indices still to be checked. Grid cells are
        // left untouched.
        for (int i = areas.size() - 1; i >= 0; i--) {
            if (selected.get(i)) {
                areas.remove(i);
                selected.remove(i);
            }
        }
        invalidate();
    }

    public void selectAll() {
        for (int i = 0; i < selected.size(); i++) {
            selected.set(i, true);
        }
        // For the grid, every cell is also set, marking the whole picture.
        if (!isHX()) {
            Arrays.fill(cells, true);
        }
        invalidate();
    }

    /** Drops the edits and shows the areas as last loaded. */
    public void refresh() {
        parse();
        invalidate();
    }

    public void setSetMotion(boolean set) {
        setMotion = set;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a width constraint, the ImageView's own measuring is used.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows the grid aspect: width 1080 at 16 x 9 gives 607 by integer division. If
        // that is more than the allowed height, the width is worked out from the height instead.
        int h = w * rows / cols;
        int maxH = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && h > maxH) {
            h = maxH;
            w = h * cols / rows;
        }
        setMeasuredDimension(w, h);
    }

    private float contentWidth() {
        // At least 1, so the scale factors in toView, toVideo and cellIndex never divide by zero
        // before layout.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private float contentHeight() {
        return Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private RectF toView(Rect v) {
        // Each axis is scaled on its own, from video size to content size, and then offset by the
        // padding.
        float sx = contentWidth() / videoWidth;
        float sy = contentHeight() / videoHeight;
        return new RectF(getPaddingLeft() + v.left * sx, getPaddingTop() + v.top * sy,
                getPaddingLeft() + v.right * sx, getPaddingTop() + v.bottom * sy);
    }

    private Rect toVideo(RectF r) {
        // The inverse of toView, rounded to whole video pixels; e.g. content 640 px wide over
        // video 1280, view x 100 with no padding, gives 200.
        float sx = videoWidth / contentWidth();
        float sy = videoHeight / contentHeight();
        return new Rect(Math.round((r.left - getPaddingLeft()) * sx), Math.round((r.top - getPaddingTop()) * sy),
                Math.round((r.right - getPaddingLeft()) * sx), Math.round((r.bottom - getPaddingTop()) * sy));
    }

    private RectF dragRect() {
        return new RectF(Math.min(downX, curX), Math.min(downY, curY), Math.max(downX, curX), Math.max(downY, curY));
    }

    private float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Points are clamped into the content box first, so a drag that leaves the view ends on
        // its edge and never yields an out-of-range cell or rectangle.
        curX = clamp(event.getX(), getPaddingLeft(), getPaddingLeft() + contentWidth() - 1);
        curY = clamp(event.getY(), getPaddingTop(), getPaddingTop() + contentHeight() - 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = curX;
                downY = curY;
                dragging = false;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over a gesture that started here.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the finger moves more than touchSlop on either axis, the gesture stays a
                // drag even if it comes back near the start.
                if (Math.abs(curX - downX) > touchSlop || Math.abs(curY - downY) > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    addDragged(dragRect());
                } else {
                    tap(curX, curY);
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without being applied.
                dragging = false;
                break;
        }
        invalidate();
        return true;
    }

    private void addDragged(RectF r) {
        // On the grid, the dragged cells are marked. For rectangles, one is added only in set mode
        // and only while fewer than four exist; a drag in clear mode does nothing.
        if (!isHX()) {
            markCells(r);
        } else if (setMotion) {
            if (areas.size() >= MAX_AREAS) {
                Toast.makeText(getContext(), "At most " + MAX_AREAS + " areas", Toast.LENGTH_SHORT).show();
                return;
            }
            Rect v = toVideo(r);
            v.intersect(0, 0, videoWidth, videoHeight);
            // A rectangle with no width or height after clipping to the frame is dropped.
            if (v.width() > 0 && v.height() > 0) {
                areas.add(v);
                selected.add(false);
            }
        }
    }

    private void tap(float x, float y) {
        if (!isHX()) {
            markCells(new RectF(x, y, x, y));
            return;
        }
        // Searches from the last-drawn area, so a tap on overlapping areas toggles the one on top.
        // At most one area toggles per tap.
        for (int i = areas.size() - 1; i >= 0; i--) {
            if (toView(areas.get(i)).contains(x, y)) {
                selected.set(i, !selected.get(i));
                return;
            }
        }
    }

    private void markCells(RectF r) {
        // The corner cells bound an inclusive range, so a tap, being a zero-size rectangle, sets
        // or clears exactly one cell.
        int c0 = cellIndex(r.left - getPaddingLeft(), contentWidth(), cols);
        int c1 = cellIndex(r.right - getPaddingLeft(), contentWidth(), cols);
        int r0 = cellIndex(r.top - getPaddingTop(), contentHeight(), rows);
        int r1 = cellIndex(r.bottom - getPaddingTop(), contentHeight(), rows);
        for (int row = r0; row <= r1; row++) {
            for (int col = c0; col <= c1; col++) {
                cells[row * cols + col] = setMotion;
            }
        }
    }

    private static int cellIndex(float pos, float size, int count) {
        // Maps a content-relative position to a cell number clamped to 0..count-1; e.g. x 300 in
        // 640 px over 16 columns gives 7.
        return Math.max(0, Math.min(count - 1, (int) (pos * count / size)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        line.setStrokeWidth(2 * density);
        if (isHX()) {
            for (int i = 0; i < areas.size(); i++) {
                RectF r = toView(areas.get(i));
                boolean sel = selected.get(i);
                fill.setColor(sel ? Color.argb(90, 33, 150, 243) : Color.argb(60, 244, 67, 54));
                canvas.drawRect(r, fill);
                line.setColor(sel ? Color.rgb(33, 150, 243) : Color.rgb(244, 67, 54));
                line.setStyle(Paint.Style.STROKE);
                canvas.drawRect(r, line);
                // The label uses the same paint switched to FILL, and the paint is set back to
                // STROKE for the next outline.
                line.setStyle(Paint.Style.FILL);
                // Labels show list position 1..n, the same numbers getAreaString sends as -name.
                canvas.drawText(String.valueOf(i + 1), r.left + 4 * density, r.top + line.getTextSize(), line);
                line.setStyle(Paint.Style.STROKE);
            }
        } else {
            float cw = contentWidth() / cols;
            float ch = contentHeight() / rows;
            fill.setColor(Color.argb(90, 244, 67, 54));
            for (int i = 0; i < cells.length; i++) {
                if (cells[i]) {
                    float l = getPaddingLeft() + (i % cols) * cw;
                    float t = getPaddingTop() + (i / cols) * ch;
                    canvas.drawRect(l, t, l + cw, t + ch, fill);
                }
            }
            // Grid lines use 1 px. The 2 dp stroke is restored below for the drag rectangle.
            line.setStrokeWidth(1);
            line.setColor(Color.argb(120, 255, 255, 255));
            for (int c = 1; c < cols; c++) {
                float x = getPaddingLeft() + c * cw;
                canvas.drawLine(x, getPaddingTop(), x, getPaddingTop() + contentHeight(), line);
            }
            for (int r = 1; r < rows; r++) {
                float y = getPaddingTop() + r * ch;
                canvas.drawLine(getPaddingLeft(), y, getPaddingLeft() + contentWidth(), y, line);
            }
            line.setStrokeWidth(2 * density);
        }
        // The live drag rectangle is drawn in view coordinates over either model, and its colour
        // shows set or clear mode.
        if (dragging) {
            line.setColor(setMotion ? Color.YELLOW : Color.LTGRAY);
            canvas.drawRect(dragRect(), line);
        }
    }
}
