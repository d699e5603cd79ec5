/*
 * Shows a confirmation dialog for cancelling a taxi, built from a layout with a message, a
 * comments field and two buttons. The caller passes the car number and an optional resume flag as
 * fragment arguments, and registers a dismiss listener through setOnDismissListener. The OK button
 * closes the dialog only once the comments are non-empty. It notifies that listener first, so the
 * listener can still read getComments() while the view exists.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gr.iqs.iqtaxi_azure.R;

public class CancelTaxiDialog extends DialogFragment {

    public static final String CAR_NO = "carNO";
    /**
     * Used both as the argument key and as the value that, matched ignoring case, hides the exit
     * button.
     */
    public static final String RESUME = "resume_call";
    String resume_call;
    private DialogInterface.OnDismissListener onDismissListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window background is made transparent, so only the inflated layout's own drawing
        // shows around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_fragment_cancel_taxi, null);
        getDialog().setTitle(R.string.cancel_taxi);

        TextView cancelCallTaxiMessageTextView = view.findViewById(R.id.cancelCallTaxiMessageTextView);
        final String carNo = getArguments().getString(CAR_NO);
        resume_call = getArguments().getString(RESUME);
        cancelCallTaxiMessageTextView.setText(getString(R.string.cancel_taxi_confirmation, carNo));

        Button cancel = view.findViewById(R.id.cancelTaxiNegativeButton);
        Button pos = view.findViewById(R.id.cancelTaxiPositiveButton);
        final EditText comments = view.findViewById(R.id.cancelTaxiCommentsTextView);

        cancel.setText(R.string.exit);
        pos.setText(R.string.ok);

        // With no RESUME argument, the exit button cancels the dialog. With RESUME equal to
        // "resume_call" the button is hidden. Any other value leaves it visible without a click
        // listener.
        if (resume_call != null) {
            if (resume_call.equalsIgnoreCase(RESUME)) {
                cancel.setVisibility(View.GONE);
            }
        } else {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().cancel();
                }
            });
        }

        pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = comments.getText().toString();
                // Empty comments block confirmation: the early return keeps the dialog open, with
                // the field focused and marked in error.
                if ((comments.getText().toString() == null) || (text.length() == 0)) {
                    // show virtual keyboard so the user can fill in the comments
                    comments.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(comments, InputMethodManager.SHOW_IMPLICIT);
                    comments.setError("Fill this field");
                    return;
                }

                // The listener runs before dismiss(), so getComments(), which looks the field up
                // through getView(), still finds it.
                if (onDismissListener != null)
                    onDismissListener.onDismiss(getDialog());
                getDialog().dismiss();

            }
        });

        return view;


    }

    /**
     * Reads the current comments text from the live view, so it must be called while the
     * fragment's view exists.
     */
    public String getComments() {
        EditText cancelTaxiCommentsTextView = getView().findViewById(R.id.cancelTaxiCommentsTextView);
        return cancelTaxiCommentsTextView.getText().toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        // Applies the fade animation style to this dialog's window before the dialog is returned
        // and shown.
        wmlp.windowAnimations = R.style.dialog_fade_in_out_animation;
        return dialog;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;

    }


}
