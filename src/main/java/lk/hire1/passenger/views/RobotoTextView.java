package lk.hire1.passenger.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the bundled Roboto asset font. Like Hire1Button it is made from layouts only.
 */
public class RobotoTextView extends TextView {

    public RobotoTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RobotoTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"),
                    getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
        }
    }
}
