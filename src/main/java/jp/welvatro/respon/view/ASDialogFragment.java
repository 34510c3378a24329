/*
 * Shows an AlertDialog as a fragment and reports the user's choice to a listener. Builder collects
 * text, items, buttons and a params Bundle, and setup packs them into the fragment's arguments,
 * sets the target fragment when built from one, and shows the dialog. onAttach picks the listener,
 * preferring the target fragment over the host activity. onCreateDialog rebuilds the dialog from
 * the arguments, so it can be recreated from saved state. Item and button taps report through
 * onMyDialog2Succeeded and a cancel reports through onMyDialog2Cancelled, each with the request
 * code and the params Bundle.
 */
package jp.welvatro.respon.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import jp.welvatro.respon.R;
import jp.welvatro.respon.common.LogUtil;

public class ASDialogFragment extends AppCompatDialogFragment {

    private OnASDialogListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is the target fragment when one is set, otherwise the context, that is the
        // host activity; if it does not implement OnASDialogListener, attach fails with a
        // ClassCastException.
        Fragment parent = getTargetFragment();

        try {
            if (parent!=null)
                mListener = (OnASDialogListener) getTargetFragment();
            else
                mListener = (OnASDialogListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Don't implement Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to its host after leaving it.
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Builder.setupから渡ってくる

        String title = getArguments().getString("title");
        // Each key is written by Builder.setup; a key it did not write reads as null, or as false
        // for cancelable.
        String message = getArguments().getString("message");
        String htmlMessage = getArguments().getString("message_html");
        String[] items = getArguments().getStringArray("items");
        String positive = getArguments().getString("positive_label");
        String negative = getArguments().getString("negative_label");
        boolean cancelable = getArguments().getBoolean("cancelable");

        // With cancelable false, back presses and outside taps do not close the dialog, so
        // onCancel is not reached that way.
        setCancelable(cancelable); //キャンセルを利用可能にするかどうか


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ASDialogStyle);

        if (!TextUtils.isEmpty(title)) builder.setTitle(title);

        if (!TextUtils.isEmpty(message)) {

            // HTML rendering is chosen only by the string "1", which setup writes whenever
            // messageHTML was given; in that case "message" already holds the HTML text.
            boolean html = (TextUtils.isEmpty(htmlMessage) ? false : htmlMessage.equals("1"));

            if (!html)
                builder.setMessage(message);
            else
                builder.setMessage(Html.fromHtml(message));

        }
        if ((items != null)&&(items.length > 0)){
            // which is the index of the tapped item, for example 1 for "B" in items("A", "B",
            // "C").
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before the callback, so it is already closing when
                    // the listener runs.
                    dismiss();

                    int rc = getRequestCode();
                    Log.d(LogUtil.TAG(this), "reqcode: " + rc);
                    mListener.onMyDialog2Succeeded(rc,
                            which,
                            getArguments().getBundle("params"));
                }
            });
        }
        if (!TextUtils.isEmpty(positive))
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                // For buttons, which is a DialogInterface constant, BUTTON_POSITIVE (-1) here and
                // BUTTON_NEGATIVE (-2) for the negative button, so it never clashes with an item
                // index.
                mListener.onMyDialog2Succeeded(getRequestCode(),
                        which,
                        getArguments().getBundle("params"));
            }
        });
        if (!TextUtils.isEmpty(negative))
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                mListener.onMyDialog2Succeeded(getRequestCode(),
                        which,
                        getArguments().getBundle("params"));
            }
        });


        AlertDialog ad = builder.create();

        return ad;

    }

    /**
     * Prefers the request_code argument, which setup always writes, and falls back to the target
     * fragment's request code; after setup(5) both sources give 5.
     */
    private int getRequestCode() {

        int requestCode;
        if (getArguments().containsKey("request_code"))
            requestCode = getArguments().getInt("request_code");
        else
            requestCode = getTargetRequestCode();

        return requestCode;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();

        // params is null when the Builder was given none, so the listener must accept a null
        // Bundle.
        mListener.onMyDialog2Cancelled(getRequestCode(), getArguments().getBundle("params"));

    }

    public interface OnASDialogListener {
        //アラートダイアログの結果が、戻る

        void onMyDialog2Succeeded(int requestCode, int itemPosition, Bundle params);
        void onMyDialog2Cancelled(int requestCode, Bundle params);

    }


    /**
     * Collects dialog options in a chain of calls. Each constructor accepts only an activity or a
     * fragment that also implements OnASDialogListener, and exactly one of mActivity and
     * mParentFragment is set.
     */
    public static class Builder {

        final Fragment mParentFragment;
        final AppCompatActivity mActivity;
        String           mTitle;
        String           mMessage;
        String           mMessageHTML= null;
        String           mNegativeLabel;
        String           mPositiveLabel;
        String[]         mItems;
        int              mRequestCode = -1;
        String           mTag = "default";

        Bundle           mParams;
        boolean          mCancelable = false;

        public <A extends AppCompatActivity & OnASDialogListener> Builder(A activity) {
            mActivity = activity;
            mParentFragment = null;
        }
        public <F extends Fragment & OnASDialogListener> Builder(F fragment) {
            mParentFragment = fragment;
            mActivity       = null;
        }



        public Builder title(String title){
            this.mTitle = title; return this;
        }
        public Builder message(String content){
            this.mMessage = content; return this;
        }
        public Builder messageHTML(String content){
            this.mMessageHTML = content; return this;
        }
        public Builder positive(String label){
            this.mPositiveLabel = label; return this;
        }
        public Builder negative(String label){
            this.mNegativeLabel = label; return this;
        }
        public Builder items(String ... lines){
            this.mItems = lines; return this;
        }

        public Builder requestCode(int requestCode) {
            this.mRequestCode = requestCode; return this;
        }

        public Builder tag(String tag){
            this.mTag = tag; return this;
        }

        public Builder params(Bundle params){
            // Copies the Bundle, so keys the caller later adds to or removes from it do not reach
            // the dialog's arguments.
            this.mParams = new Bundle(params); return this;
        }

        public Builder cancelable(boolean b){
            this.mCancelable = b; return this;
        }

        /**
         * Builds the dialog, shows it immediately and returns it; the requestCode argument is
         * stored as request_code and handed back in every callback.
         */
        public ASDialogFragment setup(int requestCode){

            Bundle args = new Bundle();
            args.putString("title", mTitle);

            // messageHTML takes precedence over message: when both are set, only the HTML text is
            // shown.
            if (mMessageHTML != null) {
                args.putString("message", mMessageHTML);
                args.putString("message_html", "1");
            }else {
                args.putString("message", mMessage);
                args.putString("message_html", "0");
            }

            args.putStringArray("items", mItems);
            args.putString("positive_label", mPositiveLabel);
            args.putString("negative_label", mNegativeLabel);
            args.putBoolean("cancelable", mCancelable);
            if(mParams != null)
                args.putBundle("params", mParams);

            ASDialogFragment dialog = new ASDialogFragment();

            if (mParentFragment != null) {

                // The target fragment lets onAttach find the listener. show uses the parent
                // fragment's own FragmentManager and the tag, which is "default" unless tag() was
                // called.
                dialog.setTargetFragment(mParentFragment, requestCode);

                args.putInt("request_code", requestCode);

                dialog.setArguments(args);
                dialog.show(mParentFragment.getFragmentManager(),mTag);

            }else {

                args.putInt("request_code", requestCode);

                dialog.setArguments(args);
                dialog.show(mActivity.getSupportFragmentManager(),mTag);
            }

            return dialog;
        }

    }

}
