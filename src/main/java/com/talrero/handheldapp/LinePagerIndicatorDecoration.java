/*
 * Works in two passes that share one geometry: getItemOffsets reserves a strip of INDICATOR_HEIGHT
 * canvas pixels under every page, and onDrawOver runs after the pages are drawn and paints the row
 * of lines centred in that strip. One Paint is reused for every line, with its colour switched per
 * page.
 */
package com.talrero.handheldapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a pager's indicator under a horizontal RecyclerView that shows one page at a time: a
 * short line per page, the current page's (the first visible one) highlighted.
 */
public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    private static final float LINE_LENGTH = 32f;
    private static final float LINE_SPACING = 12f;
    private static final float LINE_THICKNESS = 6f;
    private static final int INDICATOR_HEIGHT = 24;

    private final Paint paint = new Paint();

    public LinePagerIndicatorDecoration() {
        paint.setStrokeWidth(LINE_THICKNESS);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        int pages = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        // With no adapter or no items there is nothing to draw, and returning here also keeps the
        // width below from going negative.
        if (pages == 0)
            return;
        // Row width for n lines and n-1 gaps. For 3 pages it is 3*32 + 2*12 = 120, so in a pager
        // 720 pixels wide the row starts at x = 300.
        float width = pages * LINE_LENGTH + (pages - 1) * LINE_SPACING;
        float x = (parent.getWidth() - width) / 2f;
        // Middle of the strip reserved in getItemOffsets.
        float y = parent.getHeight() - INDICATOR_HEIGHT / 2f;
        // Needs a LinearLayoutManager. When no page is visible the result is -1, so no line is
        // highlighted.
        int current = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        for (int page = 0; page < pages; page++) {
            paint.setColor(page == current ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawLine(x, y, x + LINE_LENGTH, y, paint);
            x += LINE_LENGTH + LINE_SPACING;
        }
    }

    /** Leaves room for the indicator under each page. */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = INDICATOR_HEIGHT;
    }
}
