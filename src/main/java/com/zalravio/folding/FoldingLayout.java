package com.zalravio.folding;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The folding layout that layouts name.
 */
public class FoldingLayout extends BaseFoldingLayout {

    public FoldingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
