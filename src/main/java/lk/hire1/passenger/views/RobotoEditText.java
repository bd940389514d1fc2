package lk.hire1.passenger.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A EditText in the bundled Roboto asset font. Like Hire1Button it is made from layouts only.
 */
public class RobotoEditText extends EditText {

    public RobotoEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RobotoEditText(final Context context, final AttributeSet attrs) {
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
