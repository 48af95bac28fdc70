/*
 * A fold factor drives both passes. onMeasure shrinks the measured size along the orientation by
 * (1 - foldFactor), and dispatchDraw scales the canvas by the same amount before drawing the
 * children. Then a black rectangle, more opaque as the fold grows, is painted from the anchor line
 * to the far edge of the first child. Orientation and fold changes request layout because the size
 * changes, while an anchor change only redraws.
 */
package com.zalravio.folding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Draws its one child folded along the orientation: at fold factor 0 the child is flat, at 1 it is
 * folded away. The layout takes only the room that the folded child keeps, and the part past the
 * anchor is shaded as it turns away.
 */
public class BaseFoldingLayout extends FrameLayout {

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    private Orientation orientation = Orientation.HORIZONTAL;
    private float anchorFactor = 0;
    private float foldFactor = 0;
    private Paint shade = new Paint();

    public BaseFoldingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    public void setAnchorFactor(float anchorFactor) {
        this.anchorFactor = anchorFactor;
        invalidate();
    }

    public void setFoldFactor(float foldFactor) {
        // Setting the same value again triggers no new layout or redraw.
        if (foldFactor != this.foldFactor) {
            this.foldFactor = foldFactor;
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With fold factor 0.25 and a measured height of 400, kept is 0.75 and the vertical layout
        // measures 300 high.
        float kept = 1 - foldFactor;
        if (orientation == Orientation.VERTICAL) {
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * kept));
        } else {
            setMeasuredDimension(Math.round(getMeasuredWidth() * kept), getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A flat or childless layout draws normally, with no scaling and no shade.
        if (foldFactor == 0 || getChildCount() == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        View child = getChildAt(0);
        float kept = 1 - foldFactor;
        // Alpha grows linearly with the fold: 0 when flat, 80 at fold 0.5, 160 when fully folded.
        shade.setColor(Color.argb(Math.round(160 * foldFactor), 0, 0, 0));

        canvas.save();
        if (orientation == Orientation.VERTICAL) {
            canvas.scale(1, kept);
            super.dispatchDraw(canvas);
            // The rectangle is drawn in scaled coordinates. With anchor 0.5, child height 400 and
            // kept 0.75, it spans 200 to 400 in child units, which is 150 to 300 on screen.
            canvas.drawRect(0, child.getHeight() * anchorFactor, child.getWidth(), child.getHeight(), shade);
        } else {
            canvas.scale(kept, 1);
            super.dispatchDraw(canvas);
            canvas.drawRect(child.getWidth() * anchorFactor, 0, child.getWidth(), child.getHeight(), shade);
        }
        canvas.restore();
    }
}
