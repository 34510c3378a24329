package jp.welvatro.respon.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AttendEntryFragment extends Fragment {

	boolean pubMemoStopF = false;

	int layoutId = 0;

	public static AttendEntryFragment newInstance(int layoutId) {
		AttendEntryFragment fragment = new AttendEntryFragment();
		Bundle args = new Bundle();
		args.putInt("arg_layoutid", layoutId);
		fragment.setArguments(args);
		return fragment;
	}

	public AttendEntryFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutId = getArguments().getInt("arg_layoutid");
		return inflater.inflate(layoutId, container, false);
	}

	public void goBackTextInput() {
	}

	void setPubMemoAnim(TextView txtPubMemo, TextView txtNumber2) {
	}
}
