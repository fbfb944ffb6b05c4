/*
 * Paints the fixed frame around a game board: glow bitmaps above and below the playing field, up
 * to two rounded buttons in a bar near the bottom, their labels, and a centred status line near
 * the top. Callers set the labels, highlight flags, status text, glow bitmaps and the field's
 * start and end rows through setters, then call draw for each frame. draw derives every position
 * from the canvas clip bounds and the density scale factor passed to the constructor. One Paint
 * object is reused for all shapes and text, so each drawing step resets the paint attributes it
 * relies on.
 */
package com.teltetia.qeep.client.android.lib.gaming;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.teltetia.qeep.client.android.lib.utils.Logger;

public class GameFrame {
    private static final Logger LOGGER = new Logger(GameFrame.class);
    /**
     * Width of each button in pixels, recomputed in every draw from the right label's length.
     */
    private int buttonSize;
    /**
     * Top row of the button bar, written by draw so that callers can read it after drawing.
     */
    private int startButtonBarY;
    private String leftButtonLabel;
    private String rightButtonLabel;
    private String status;
    /**
     * Extra text shown after the status; setStatus clears it.
     */
    private String textInfo;
    private boolean leftHighlight;
    private boolean rightHighlight;

    private Bitmap glowTop;
    private Bitmap glowBottom;

    private int startFieldY;
    private int endFieldY;

    private Paint paint;

    /**
     * Scale threshold: above it, buttons are shifted one pixel down.
     */
    private final double MDPI_SCALE_FACTOR = 1.0;
    private double scaleFactor;

    public GameFrame(double scaleFactor) {
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);

        this.scaleFactor = scaleFactor;
    }

    public void draw(Canvas canvas) {

        paint.setColor(Color.parseColor("#a0b419"));

        drawGlow(canvas);
        // Worked example with a bottom of 480 and scale 1.0: (480 - 320 - 36) / 2 = 62, so
        // btnHeight = (int) 13.02 = 13 and infoAreaHeight = (int) 17.36 = 17.
        int btnHeight = (int) (((canvas.getClipBounds().bottom - ( 320.0 * this.scaleFactor) - (36.0)) / 2.0) * 0.21);
        int infoAreaHeight = (int) (((canvas.getClipBounds().bottom - ( 320.0 * this.scaleFactor) - (36.0)) / 2.0) * 0.28);

        int x1 = canvas.getClipBounds().left;
        int x2 = canvas.getClipBounds().right;
        // Continuing the example, y1 = 480 - 36 - 13 = 431 and y2 = 467, so buttons span from 431
        // down to y2 - 5*scale = 462.
        int y1 = (int) (canvas.getClipBounds().bottom - ( 36.0 * this.scaleFactor) - btnHeight);
        int y2 = canvas.getClipBounds().bottom - btnHeight;

        this.setStartButtonBarY(y1);

        // Right labels over 10 characters widen the buttons to 10*scale pixels per character, so
        // 14 characters at scale 1.5 give 210; otherwise each button is 100*scale wide. Both
        // buttons use this same width.
        if (this.getRightButtonLabel() != null && this.getRightButtonLabel().length() > 10) {
            this.setButtonSize((int) (this.getRightButtonLabel().length() * 10 * this.scaleFactor));
        } else {
            this.setButtonSize((int) (100.0 * this.scaleFactor));
        }

        if (getLeftButtonLabel() != null)
            this.drawButton(canvas, (int) ((x1 + 10.0 * this.scaleFactor)), y1, (int) (x1 + (10.0 * this.scaleFactor) + this.getButtonSize()), (int) (y2 - (5.0 * this.scaleFactor)), isLeftHighlight());
        // When it stands alone the right button is centred, so with x2 = 320 and a width of 100 it
        // spans 110 to 210; beside a left button it is right-aligned 10*scale from the edge.
        if (getRightButtonLabel() != null) {
            if (getLeftButtonLabel() == null)
                this.drawButton(canvas, (x2 - (x2 / 2)) - (this.getButtonSize() / 2), y1, (x2 - (x2 / 2)) + (this.getButtonSize() / 2), (int) (y2 - (5.0 * this.scaleFactor)), isRightHighlight());
            else
                this.drawButton(canvas, (int) (x2 - (10.0 * this.scaleFactor) - this.getButtonSize()), y1, (int) (x2 - (10.0 * this.scaleFactor)), (int) (y2 - (5.0 * this.scaleFactor)), isRightHighlight());

        }


        // drawButton leaves its gradient shader on the shared paint, so the shader is cleared here
        // before the text is painted in a flat colour.
        this.paint.setShader(null);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextSize((float) (20.0 * this.scaleFactor));
        this.paint.setColor(Color.parseColor("#CDFF3C"));
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTypeface(Typeface.DEFAULT);
        this.paint.setFakeBoldText(true);
        this.paint.setAntiAlias(true);
        this.paint.clearShadowLayer();

        // The text is centred horizontally with its baseline 17*scale below infoAreaHeight, and
        // textInfo follows after a space when set.
        canvas.drawText(this.status + (this.textInfo != null ? (" " + this.textInfo) : ""), canvas.getWidth() / 2, (float) (infoAreaHeight + 17.0 * this.scaleFactor), this.paint);


        this.paint.setTextSize((float) (16.0 * this.scaleFactor));
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        this.paint.setColor(Color.parseColor("#7d197d"));
        // This shadow stays on the paint until the next drawButton call clears it.
        this.paint.setShadowLayer((float) (0.4 * this.scaleFactor), (float) (0.8 * this.scaleFactor), (float) (0.8 * this.scaleFactor), Color.parseColor("#d4f18b"));

        String leftLabel = this.getLeftButtonLabel();
        if (leftLabel != null)
            canvas.drawText(leftLabel, (float) (60.0 * this.scaleFactor), (float) (y1 + 22.0 * this.scaleFactor), this.paint);

        String rightLabel = this.getRightButtonLabel();
        if (rightLabel != null)
            if (leftLabel == null)
                canvas.drawText(rightLabel, x2 - (x2 / 2), y1 + (int) (22.0 * this.scaleFactor), this.paint);
            else
                canvas.drawText(rightLabel, x2 - (int) (60.0 * this.scaleFactor), y1 + (int) (22.0 * this.scaleFactor), this.paint);

    }

    private void drawGlow(Canvas canvas) {
        // The top glow ends one pixel above startFieldY and the bottom glow starts at endFieldY.
        // Both bitmaps must be set before the first draw, because glowTop's height is read here.
        canvas.drawBitmap(glowTop, 0f, this.getStartFieldY() - (glowTop.getHeight() + 1), this.paint);
        canvas.drawBitmap(glowBottom, 0f, this.getEndFieldY(), this.paint);
    }

    private void drawButton(Canvas canvas, int x1, int y1, int x2, int y2, boolean highlight) {
        if (this.scaleFactor > MDPI_SCALE_FACTOR) {
            y1++;
            y2++;
        }

        final RectF outer = new RectF(x1, y1, x2, y2);
        // The inner rectangle is inset by one pixel on each side, so the darker outer fill shows
        // as a one-pixel border.
        final RectF inner = new RectF(x1 + 1, y1 + 1, x2 - 1, y2 - 1);
        canvas.save();
        // Drawing is confined to the button; the clip saved above is restored at the end, so
        // later drawing is not limited to this rectangle.
        canvas.clipRect(outer);
        this.paint.clearShadowLayer();
        this.paint.setShader(null);
        this.paint.setColor(Color.parseColor("#6e7d1e"));
        canvas.drawRoundRect(outer, (float) (5.0 * this.scaleFactor), (float) (5.0 * this.scaleFactor),
                this.paint);
        Shader buttonshade;
        if (highlight) {
            // A vertical gradient runs from two pixels below the inner top to the inner bottom;
            // highlight selects a lighter pair of colours.
            buttonshade = new LinearGradient(x1 + 1, (y1 + 1) + 2, x1 + 1, y2 - 1,
                    Color.parseColor("#cdff3d"), Color.parseColor("#b9dd3b"), Shader.TileMode.MIRROR);
        } else {
            buttonshade = new LinearGradient(x1 + 1, (y1 + 1) + 2, x1 + 1, y2 - 1,
                    Color.parseColor("#d1fd49"), Color.parseColor("#a7c115"), Shader.TileMode.MIRROR);
        }
        this.paint.setShader(buttonshade);
        canvas.drawRoundRect(inner, (float) (5.0 * this.scaleFactor), (float) (5.0 * this.scaleFactor),
                this.paint);

        canvas.restore();
    }

    public String getLeftButtonLabel() {
        return leftButtonLabel;
    }

    public void setLeftButtonLabel(String leftButtonLabel) {
        this.leftButtonLabel = leftButtonLabel;
    }

    public String getRightButtonLabel() {
        return rightButtonLabel;
    }

    public void setRightButtonLabel(String rightButtonLabel) {
        this.rightButtonLabel = rightButtonLabel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        // setStatus clears textInfo, so setTextInfo must be called after setStatus for both to
        // show.
        this.textInfo = null;
    }

    public String getTextInfo() {
        return textInfo;
    }

    public void setTextInfo(String textInfo) {
        this.textInfo = textInfo;
    }

    public boolean isLeftHighlight() {
        return leftHighlight;
    }

    public void setLeftHighlight(boolean leftHighlight) {
        this.leftHighlight = leftHighlight;
    }

    public boolean isRightHighlight() {
        return rightHighlight;
    }

    public void setRightHighlight(boolean rightHighlight) {
        this.rightHighlight = rightHighlight;
    }

    public Bitmap getGlowTop() {
        return glowTop;
    }

    public void setGlowTop(Bitmap glowTop) {
        this.glowTop = glowTop;
    }

    public Bitmap getGlowBottom() {
        return glowBottom;
    }

    public void setGlowBottom(Bitmap glowBottom) {
        this.glowBottom = glowBottom;
    }

    public int getStartFieldY() {
        return startFieldY;
    }

    public void setStartFieldY(int startFieldY) {
        this.startFieldY = startFieldY;
    }

    public int getStartButtonBarY() {
        return startButtonBarY;
    }

    public void setStartButtonBarY(int startButtonBarY) {
        this.startButtonBarY = startButtonBarY;
    }

    public int getButtonSize() {
        return buttonSize;
    }

    public void setButtonSize(int buttonSize) {
        this.buttonSize = buttonSize;
    }

    public int getEndFieldY() {
        return endFieldY;
    }

    public void setEndFieldY(int endFieldY) {
        this.endFieldY = endFieldY;
    }
}
