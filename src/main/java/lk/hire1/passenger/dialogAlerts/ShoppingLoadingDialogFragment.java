/*
 * Shows a dialog with no title bar built from the shopping loading layout, which the user closes
 * by tapping either its dismiss icon or the welcome layout.
 */
package lk.hire1.passenger.dialogAlerts;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lk.hire1.passenger.R;

public class ShoppingLoadingDialogFragment extends DialogFragment {


    private TextView welcome;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set here because it must be in place before the dialog is built.
        // STYLE_NO_TITLE removes the title bar, and theme 0 leaves the default dialog theme.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_fragment_shopping_loading, container, false);

        ImageView dismiss = (ImageView) rootView.findViewById(R.id.btn_dfshopping_dismiss);

        // getDialog() returns a dialog only when the fragment is shown as a dialog, so this
        // fragment must not be added as a plain embedded fragment.
        getDialog().setCancelable(true);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A tap anywhere on this layout closes the dialog the same way the icon does.
        LinearLayout welcomedialogshopping = (LinearLayout) rootView.findViewById(R.id.welcomedialogshopping);
        welcomedialogshopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
