/*
 * Draws a translucent text watermark that repeats over the whole view on a canvas rotated by ANGLE
 * degrees about the view's centre. onDraw hands off to draws, which walks a square grid region as
 * wide as the view's longer side, row by row and column by column. Each grid cell is one block
 * drawn by drawWaterTextModule, which stacks every string of mTextList centred on the line above
 * and returns the block's size so the loops know how far to step. The list, colour and size can be
 * changed through the setters, and the next draw picks them up.
 */
package com.valtaren.enterplorer.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class WtmView extends View {
    /**
     * The same paint both measures each string in drawWaterTextModule and draws it, so text size
     * changes affect spacing as well as glyphs.
     */
    private TextPaint mTextPaint;
    private static final int DEFAULT_COLOR = Color.parseColor("#CDCDCD");
    private static final int DEFAULT_SIZE = 35;
    /**
     * Alpha out of 255, about 30 percent opacity; the constructor sets it after setColor because
     * Paint.setColor also replaces alpha, so a later setColor call gives the colour's own alpha
     * instead.
     */
    private static final int DEFAULT_ALPHA = 76;

    /**
     * DX is the horizontal pixel gap between blocks in a row, and DY is the vertical gap between
     * rows.
     */
    private static final int DX = 80;
    private static final int DY = 120;
    /**
     * Negative degrees make Canvas.rotate turn counter-clockwise.
     */
    private static final int ANGLE = -30;

    private List<String> mTextList = new ArrayList<>();

    public WtmView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(DEFAULT_COLOR);
        mTextPaint.setTextSize(DEFAULT_SIZE);
        mTextPaint.setAlpha(DEFAULT_ALPHA);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        draws(canvas);
    }

    private void draws(Canvas canvas) {
        // An empty list or a view not yet measured draws nothing.
        if (mTextList.size() == 0) {
            return;
        }
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        // The grid spans the longer side in both directions so the rotated tiles still reach the
        // corners; for a 1080x1920 view, rows run from 0 to 1920 and columns from -420 to 2340.
        int limitDrawLength = viewWidth > viewHeight ? viewWidth : viewHeight;
        // 旋转固定角度
        canvas.rotate(ANGLE, viewWidth / 2, viewHeight / 2);
        int startTop = (viewHeight - limitDrawLength) / 2;
        int endTop = limitDrawLength - startTop;
        // 计算出合适宽高之后，铺满屏幕
        int currentTop = startTop;
        while (currentTop < endTop) {
            canvas.save();
            int startLeft = (viewWidth - limitDrawLength) / 2;
            int endLeft = limitDrawLength - startLeft;
            int currentLeft = startLeft;
            // Stays null only when the column loop never runs, in which case the row advances by
            // DY alone.
            CoordinateModle coordinate = null;
            while (currentLeft < endLeft) {
                coordinate = drawWaterTextModule(currentLeft, currentTop, canvas, mTextList);
                // Each step is the widest line of the block plus DX, so blocks with longer text
                // are spaced further apart.
                currentLeft += (coordinate.getWtmWidth() + DX);
            }
            currentTop += ((coordinate == null ? 0 : coordinate.getWtmHeight()) + DY);
            canvas.restore();
        }
    }

    /**
     * Draws one block with its first line's baseline at (startLeft, startTop) and returns the
     * widest line's width and the distance from startTop to the bottom of the last line.
     */
    private CoordinateModle drawWaterTextModule(int startLeft, int startTop,
                                                Canvas canvas, List<String> textList) {
        //测量文字，以及计算出int类型的高宽
        Rect rect = new Rect();
        CoordinateModle coordinateModle = new CoordinateModle();

        int newStartTop = startTop;
        int newStartLeft = startLeft;
        int maxCurrentWidth = 0;
        int currentWidth = 0;
        int currentHeight = 0;
        for (int i = 0; i < textList.size(); i++) {
            // 用画笔测量，获得位置
            mTextPaint.getTextBounds(textList.get(i), 0, textList.get(i).length(), rect);
            // A line that measures zero width leaves currentWidth at 0, so the next line is again
            // placed without any offset.
            if (currentWidth == 0) {
                //第一次不用微调
                currentWidth = rect.width();
                currentHeight = rect.height();
            } else {
                //加入留白，计算下一次的top
                newStartTop = newStartTop + currentHeight + (currentHeight / 2);
                newStartLeft += (currentWidth / 2);
                //刷新currentWidth
                currentWidth = rect.width();
                currentHeight = rect.height();
                //调整好文字居中的位置
                newStartLeft -= (currentWidth / 2);
            }
            if (maxCurrentWidth < currentWidth) {
                maxCurrentWidth = currentWidth;
            }
            //绘制文字阵容
            canvas.drawText(textList.get(i), newStartLeft, newStartTop, mTextPaint);
        }
        coordinateModle.setWtmWidth(maxCurrentWidth);
        // For two 30-pixel lines, the last top is startTop + 45, so the height is 45 + 30 = 75.
        coordinateModle.setWtmHeight(newStartTop - startTop + currentHeight);
        return coordinateModle;
    }

    public void setTextList(List<String> textList) {
        // Stores the caller's list itself; it must not be null, because draws calls size() on it.
        mTextList = textList;
    }

    public void setColor(int color) {
        mTextPaint.setColor(color);
    }

    public void setSize(int size) {
        mTextPaint.setTextSize(size);
    }

    private static final class CoordinateModle {
        private int wtmWidth;
        private int wtmHeight;

        int getWtmWidth() {
            return wtmWidth;
        }

        void setWtmWidth(int wtmWidth) {
            this.wtmWidth = wtmWidth;
        }

        int getWtmHeight() {
            return wtmHeight;
        }

        void setWtmHeight(int wtmHeight) {
            this.wtmHeight = wtmHeight;
        }
    }
}
