/*
 * Text view that draws with one of nine Lato typefaces loaded from the app's assets. The typefaces
 * are created once, into a static array shared by every instance, on the first apply call outside
 * the layout editor. The textStyle attribute or setFont then picks one by index. Alpha changes are
 * applied to the text, hint and link colors and to the background.
 */
package com.dorletia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorletia.R;

public class LatoTextView extends TextView {

    /**
     * Index order: 0 Regular, 1 Bold, 2 Italic, 3 BoldItalic, 4 Light, 5 Semibold, 6 LightItalic,
     * 7 SemiboldItalic, 8 Medium; stays null until the first apply outside edit mode.
     */
    private static Typeface[] font;

    public LatoTextView(Context context) {
        // Null attributes make apply only fill the cache, leaving the default typeface.
        super(context, null);
        apply(context, null);
    }

    public void apply(Context context, AttributeSet attrs) {
        // The layout editor skips asset loading, so the array may still be null there.
        if(isInEditMode()) {
            return;
        }
        if(font == null) {
            font = new Typeface[9];
            font[0] = Typeface.createFromAsset(context.getAssets(), "Lato-Regular.ttf");
            font[1] = Typeface.createFromAsset(context.getAssets(), "Lato-Bold.ttf");
            font[2] = Typeface.createFromAsset(context.getAssets(), "Lato-Italic.ttf");
            font[3] = Typeface.createFromAsset(context.getAssets(), "Lato-BoldItalic.ttf");

            font[4] = Typeface.createFromAsset(context.getAssets(), "Lato-Light.ttf");
            font[5] = Typeface.createFromAsset(context.getAssets(), "Lato-Semibold.ttf");
            font[6] = Typeface.createFromAsset(context.getAssets(), "Lato-LightItalic.ttf");
            font[7] = Typeface.createFromAsset(context.getAssets(), "Lato-SemiboldItalic.ttf");
            font[8] = Typeface.createFromAsset(context.getAssets(), "Lato-Medium.ttf");
        }
        if(attrs != null) {
            int[] textStyleAttr = new int[] { R.attr.textStyle };
            TypedArray ta = context.obtainStyledAttributes(attrs, textStyleAttr);
            // Reads the app's own textStyle attribute, defaulting to 0 (Lato-Regular); a value of
            // 5 selects Lato-Semibold.
            int fontIndex = ta.getInt(0, 0);
            // Recycled right after the read, as TypedArray requires.
            ta.recycle();
            setTypeface(font[fontIndex]);
        }
    }

    public void setFont(int ind)
    {
        // Out-of-range indexes are ignored and leave the current typeface.
        if(ind >= font.length || ind < 0 || font[ind] == null)
        {
            return;
        }
        setTypeface(font[ind]);
    }

    public LatoTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        apply(context, attrs);
    }

    public boolean onSetAlpha(float alpha)
    {
        // Maps 0..1 onto 0..255 with truncation, so 0.5 becomes 127.
        return onSetAlpha((int)(255*alpha));
    }

    @Override
    public boolean onSetAlpha(int alpha)
    {
        setTextColor(getTextColors().withAlpha(alpha));
        setHintTextColor(getHintTextColors().withAlpha(alpha));
        setLinkTextColor(getLinkTextColors().withAlpha(alpha));

        if (getBackground() != null)
            getBackground().setAlpha(alpha);

        // Returning true tells the view system that the alpha has already been applied here.
        return true;
    }
}
