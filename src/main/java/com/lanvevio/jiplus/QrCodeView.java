/*
 * Draws a QR matrix from QrCodeEncoder as a centered square of whole-pixel modules on a white
 * background. setContent encodes the text and requests a redraw, onDraw scales the matrix plus its
 * quiet zone to the smaller view side, and onMeasure asks for a square of up to 520 dp.
 */
package com.lanvevio.jiplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** 二维码必须保持正方形像素网格。 */
final class QrCodeView extends View {
    private QrCodeEncoder qrMatrix;
    /**
     * This is the blank margin, in modules, left on each side of the code.
     */
    private static final int QUIET_ZONE = 4;

    private final Paint paint = new Paint();

    void setContent(String text) {
        qrMatrix = QrCodeEncoder.encodeText(text);
        invalidate();
    }

    QrCodeView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        setBackgroundColor(Color.WHITE);
        setContentDescription("功能分享二维码");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (qrMatrix == null) {
            return;
        }
        int contentSize = qrMatrix.size + QUIET_ZONE * 2;
        // The cell size is an integer, so every module has the same pixel size. For example, a
        // 21-module code with the margin is 29 modules wide; in a 300 px square the cell is 10 px,
        // the code is 290 px, and the left offset is 5. The minimum of 1 keeps tiny views drawing.
        int cell = Math.max(1, Math.min(getWidth(), getHeight()) / contentSize);
        int codeSize = contentSize * cell;
        int left = (getWidth() - codeSize) / 2;
        int top = (getHeight() - codeSize) / 2;
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + codeSize, top + codeSize, paint);
        paint.setColor(Color.BLACK);
        for (int y = 0; y < qrMatrix.size; y++) {
            for (int x = 0; x < qrMatrix.size; x++) {
                if (qrMatrix.isDark(x, y)) {
                    int moduleLeft = left + (x + QUIET_ZONE) * cell;
                    int moduleTop = top + (y + QUIET_ZONE) * cell;
                    canvas.drawRect(moduleLeft, moduleTop, moduleLeft + cell, moduleTop + cell, paint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
        // This is 520 dp converted to pixels and rounded. It is used when the parent gives no
        // size.
        int preferredSize = (int) (520 * getResources().getDisplayMetrics().density + 0.5f);
        if (maximumWidth <= 0) {
            maximumWidth = preferredSize;
        }
        if (maximumHeight <= 0) {
            maximumHeight = preferredSize;
        }
        int size = Math.min(maximumWidth, maximumHeight);
        if (size <= 0) {
            size = preferredSize;
        }
        // Width and height start from the same size, and resolveSize then fits that size to each
        // measure spec.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
