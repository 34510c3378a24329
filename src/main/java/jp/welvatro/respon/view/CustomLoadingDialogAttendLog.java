/*
 * Shows a modal loading dialog built from the custom_loading_dialog layout, which holds a progress
 * bar, a message text and an error icon. Callers open it with show or show2. They close it with
 * dismiss(int), which first swaps the spinner for a result message chosen by the display type and
 * then closes the dialog two seconds later. The three MESSAGE_ constants are the display types
 * that these methods compare against.
 */
package jp.welvatro.respon.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.welvatro.respon.R;

public class CustomLoadingDialogAttendLog extends Dialog{
	private Context context;
	public View rootView = null;
	/**
	 * Created in the constructor, so the delayed close in dismiss(int) runs on the Looper of the
	 * thread that built the dialog.
	 */
	private Handler handler = null;

	public static int MESSAGE_LOADING = 1;
	public static int MESSAGE_NETWORK_ERROR = 2;
	public static int MESSAGE_ADMIN_LIST_ZERO = 3;

	public CustomLoadingDialogAttendLog(Context context) {
		super(context, R.style.Theme_CustomProgressDialog);
		this.context = context;
		this.handler = new Handler();

		rootView = getLayoutInflater().inflate(R.layout.custom_loading_dialog, null);
		setContentView(rootView);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Shows the progress bar again each time the window regains focus, which undoes the GONE
		// set by dismiss(int) when the dialog is shown again.
		if(hasFocus){
			if (null != rootView ) {
				ProgressBar progress = (ProgressBar)rootView.findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
			}
		}
	}

	public void show(int displayType) {
		if (null != rootView ) {
			ProgressBar progress = (ProgressBar)rootView.findViewById(R.id.progress);
			TextView tv = (TextView)rootView.findViewById(R.id.txt_message);
			progress.setVisibility(View.VISIBLE);
			// Only MESSAGE_LOADING clears the text here; any other type leaves whatever message
			// the last call set.
			if(displayType == CustomLoadingDialogAttendLog.MESSAGE_LOADING){
				tv.setVisibility(View.VISIBLE);
				tv.setText("");
			}
		}
		show();
	}
	public void show2(int displayType, String message) {
		if (null != rootView ) {
			TextView tv = (TextView)rootView.findViewById(R.id.txt_message);
			// Unlike show(int), this leaves the progress bar's visibility as it is.
			if(displayType == CustomLoadingDialogAttendLog.MESSAGE_LOADING){
				tv.setVisibility(View.VISIBLE);
				tv.setText(message);
			}
		}
		show();
	}

	public void dismiss(int displayType) {
		if (null != rootView ) {
			ProgressBar progress = (ProgressBar)rootView.findViewById(R.id.progress);
			final TextView txtMessage = (TextView)rootView.findViewById(R.id.txt_message);
			final ImageView imgError = (ImageView)rootView.findViewById(R.id.img_error);
			txtMessage.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);

			// A type other than the three constants still hides the spinner and closes after the
			// delay, with the text left unchanged.
			if (displayType == CustomLoadingDialogAttendLog.MESSAGE_LOADING) {
				txtMessage.setText(context.getText(R.string.loading_msg_info_refresh)); 	//情報更新中です
			} else if (displayType == CustomLoadingDialogAttendLog.MESSAGE_NETWORK_ERROR) {
				imgError.setVisibility(View.VISIBLE);
				txtMessage.setText(context.getText(R.string.loading_msg_trial_courselist_networkerror)); //通信環境のよい場所で再度お試しください
			} else if (displayType == CustomLoadingDialogAttendLog.MESSAGE_ADMIN_LIST_ZERO) {
				imgError.setVisibility(View.VISIBLE);
				txtMessage.setText(context.getText(R.string.loading_msg_admin_list_zero));
			}

			// After 2000 ms the dialog closes and the message and error icon are hidden, so a
			// later show starts without them.
			handler.postDelayed(new Runnable(){
				@Override
				public void run(){
					CustomLoadingDialogAttendLog.this.dismiss();
					txtMessage.setVisibility(View.GONE);
					imgError.setVisibility(View.GONE);
				}
			}, 2000);

		}
	}
}
