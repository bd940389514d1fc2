/*
 * A Button that replaces any typeface set on it with one loaded from app assets; its style-aware
 * override picks a FontUtil file name, and both names it uses are the same file.
 */
package lk.hire1.passenger.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import lk.hire1.passenger.util.FontUtil;

public class Hire1Button extends Button {

    public Hire1Button(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public Hire1Button(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // The requested typeface is ignored; the bundled asset font is always used.
    @Override
    public void setTypeface(final Typeface tf) {
        super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                FontUtil.getRobotoRegular()));
    }

    @Override
    public void setTypeface(final Typeface tf, final int style) {
        // Styles other than NORMAL and BOLD, such as ITALIC, match neither branch and leave the
        // current typeface unchanged.
        if (style == Typeface.NORMAL) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    FontUtil.getRobotoRegular()));
        } else if (style == Typeface.BOLD) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    FontUtil.getRobotoBlack()));
        }
    }
}
