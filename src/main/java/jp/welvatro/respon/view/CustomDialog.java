/*
 * A DialogFragment that shows an optional title, an optional message and up to two buttons in a
 * full-screen dialog with a transparent window. The texts come from the five-argument constructor
 * and are written to the saved state, so that onCreateDialog can read them back after Android
 * rebuilds the fragment through the empty constructor. The click listener is not saved, so after
 * such a rebuild it is null and both buttons only dismiss the dialog.
 */
package jp.welvatro.respon.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.welvatro.respon.R;

public class CustomDialog extends DialogFragment {

    public String message;
    String title;
    String btn1;
    String btn2;
    View.OnClickListener listener;

    /**
     * A null text hides its part of the layout; the listener, when given, is shared by both
     * buttons.
     */
    public CustomDialog(String title, String message, String btn1, String btn2, View.OnClickListener listener) {
        this.title = title;
        this.message = message;
        this.btn1 = btn1;
        this.btn2 = btn2;
        this.listener = listener;
    }

    // Android makes the dialog again through this constructor; its texts come back from the saved
    // state.
    public CustomDialog() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("btn1", btn1);
        outState.putString("btn2", btn2);

        // A marker entry is added only when nothing else was stored, so the saved state is never
        // empty.
        if (outState.isEmpty()) {
            outState.putBoolean("SDK_BUG_KEY", true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values override the fields, since after a rebuild those fields are still null.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            btn1 = savedInstanceState.getString("btn1");
            btn2 = savedInstanceState.getString("btn2");
        }

        final Dialog dialog = new Dialog(getActivity());
        // requestFeature must run before setContentView, which is why the window is configured
        // first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.custom_dialog);

        // A transparent window background, so only what the custom_dialog layout itself draws is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        if (title == null) {
            dialog.findViewById(R.id.title).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
        }

        if (message == null) {
            dialog.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.message)).setText(message);
        }

        Button button1 = (Button)dialog.findViewById(R.id.positive_button);
        Button button2 = (Button)dialog.findViewById(R.id.negative_button);

        if (btn1 == null) {
            button1.setVisibility(View.GONE);
        } else {
            button1.setText(btn1);
            // A caller's listener replaces the default dismiss, so it must close the dialog itself
            // when needed and tell the two buttons apart, for example by view id.
            if (listener != null) {
                button1.setOnClickListener(listener);
            } else {
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
        }

        if (btn2 == null) {
            button2.setVisibility(View.GONE);
        } else {
            button2.setText(btn2);
            if (listener != null) {
                button2.setOnClickListener(listener);
            } else {
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
        }

        return dialog;
    }

}
