package jp.welvatro.respon.view;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Timer;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import org.json.JSONObject;

public class PlayerFragment extends Fragment {

	/**
	 * Static, so one value is shared by every instance.
	 */
	static PlayerActivity ACT = null;
	static ResponApp APP = null;
	static boolean T3_COMMENT_BUTTON_SWITCH = false;

	public View rootView = null;
	LinearLayout contentWindow = null;
	LinearLayout commentWindow = null;
	JSONObject liveUserNow = null;
	JSONObject stack = null;

	int smallBarWidth = 0;
	int largeBarWidth = 0;
	int layoutId = 0;

	ArrayList<String> dispViewFlags = new ArrayList<String>();
	ArrayList<JSONObject> userQueue2 = new ArrayList<JSONObject>();
	public Boolean dispViewLockFlag = false;
	Boolean checkOffFlag = false;
	boolean tapFlag = false;
	int smallGraphMax = 0;
	/**
	 * Fully opaque ARGB colours: four colours repeated four times, then two reds, giving 18
	 * entries; an index of 18 or more is out of range.
	 */
	static int[] colorTBL = { 0xfff54067,0xffffba00,0xff00beea,0xff98d000, 0xfff54067,0xffffba00,0xff00beea,0xff98d000, 0xfff54067,0xffffba00,0xff00beea,0xff98d000, 0xfff54067,0xffffba00,0xff00beea,0xff98d000, 0xffFF0000,0xffFF0000};

	int actionBarLayoutID = -1;
	int oldScrollViewYpos = 0;
	int graphL_MaxSum = 0;
	/**
	 * Twelve sums, indexed 0 to 11.
	 */
	int[] graphL_Sum = new int[12];
	Boolean graphL_btnF = false;
	Timer lineTimer = null;
	DialogFragment mDialog;
	Handler mHandler = null;
	static int postAttendOk, postAttendClosed, postAttendError;
	int seekBarNo = 0;
	static int preparedEntityCnt = 0, preparedEntityCntBase = 0;
	int tostSelectID = -1,changeBtnMode = 1;

	// コンストラクタ
	public PlayerFragment() {
		super();
		PlayerFragment.debug2("", "aaaaaaaaaaaaaaaaa ?");
		this.layoutId = R.layout.fragment_player;
	}
	// レイアウト指定コンストラクタ
	public PlayerFragment(int layoutId) {
		super();
		// Android recreates a fragment through the no-argument constructor, so a layout set here
		// is lost on recreation and fragment_player is used instead.
		this.layoutId = layoutId;
	}

}
