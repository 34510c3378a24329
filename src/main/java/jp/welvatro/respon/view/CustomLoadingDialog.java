/*
 * A Dialog that shows a progress spinner with an optional message and ends by turning into a short
 * status notice. show(int) makes the spinner visible, sets the loading text for MESSAGE_LOADING
 * and shows the dialog. dismiss(int) hides the spinner and shows a text chosen by the message
 * code, adding an error image for the network-error and empty-list codes. It closes the dialog
 * 2000 ms later and hides the text and image again, so the next show starts without them. show2
 * only changes the text.
 */
package jp.welvatro.respon.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.welvatro.respon.R;

public class CustomLoadingDialog extends Dialog {

    private Context context;
    private View rootView = null;
    private Handler handler = null;

    public static int MESSAGE_LOADING = 1;
    public static int MESSAGE_NETWORK_ERROR = 2;
    public static int MESSAGE_ADMIN_LIST_ZERO = 3;

    public CustomLoadingDialog(Context context) {
        super(context, R.style.Theme_CustomProgressDialog);
        this.context = context;
        this.handler = new Handler();
        rootView = getLayoutInflater().inflate(R.layout.custom_loading_dialog, null);
        setContentView(rootView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Each time the window gains focus, the spinner is made visible again.
        if (hasFocus) {
            if (rootView != null) {
                ProgressBar progress = (ProgressBar) rootView
                        .findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);

            }
        }
    }

    public void show2(String msg) {
        // Does not show the dialog; it only replaces the message text and leaves that text's
        // visibility as it is.
        if (rootView != null) {
            TextView txtMessage = (TextView) rootView
                    .findViewById(R.id.txt_message);
            txtMessage.setText(msg);
        }
    }

    public void show(int message) {
        if (this.rootView != null) {
            ProgressBar progress = (ProgressBar) this.rootView
                    .findViewById(R.id.progress);
            TextView txtMessage = (TextView) this.rootView
                    .findViewById(R.id.txt_message);
            progress.setVisibility(View.VISIBLE);
            // Other codes leave the message text and its visibility as they were.
            if (message == MESSAGE_LOADING){
                txtMessage.setVisibility(View.VISIBLE);
                txtMessage.setText(context.getText(R.string.loading_msg_info_refresh));
            }
        }

        this.show();
    }

    public void dismiss(int message) {
        if (this.rootView != null) {
            final ProgressBar progress = (ProgressBar) this.rootView
                    .findViewById(R.id.progress);
            final TextView txtMessage = (TextView) this.rootView
                    .findViewById(R.id.txt_message);
            final ImageView imgError = (ImageView) this.rootView
                    .findViewById(R.id.img_error);
            // The text is shown for every code; a code other than the three constants keeps
            // whatever text was already there.
            txtMessage.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);

            if (message == MESSAGE_LOADING) {
                txtMessage.setText(context.getText(R.string.loading_msg_info_refresh));
            } else if (message == MESSAGE_NETWORK_ERROR) {
                imgError.setVisibility(View.VISIBLE);
                txtMessage.setText(context.getText(R.string.loading_msg_trial_courselist_networkerror));
            } else if (message == MESSAGE_ADMIN_LIST_ZERO) {
                imgError.setVisibility(View.VISIBLE);
                txtMessage.setText(context.getText(R.string.loading_msg_admin_list_zero));
                // Only this case dims what lies behind the dialog, with a light dim amount of 0.2;
                // any exception while changing the window is ignored and the notice still shows.
                try{
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.dimAmount = 0.2f;
                    getWindow().setAttributes(lp);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                } catch (Exception e) {
                }
            }

            // The text and error image are hidden after closing, so a later show(int) starts from
            // the spinner alone.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    txtMessage.setVisibility(View.GONE);
                    imgError.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

}
