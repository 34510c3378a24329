/*
 * Runs three teacher screens picked by the layout id given to newInstance: the card list screen, a
 * question-card input form and that form's preview. On the list screen, mode switches between the
 * teacher's cards, the course list and one course's closed cards. Each is loaded through chained
 * HttpHandler callbacks on ResponApp that fill the card lists and pass a batch through
 * attendCardList_TEMP to refreshListView. Tapping a card opens an in-layout action sheet whose
 * choices start requests or open dialogs, answered in onMyDialog2Succeeded by request-code
 * ordinal. The form and preview share text through SharedData.mEditTextStr, boxes 0 to 10, checked
 * by checkPreviewStat.
 */
package jp.welvatro.respon.view;

import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CARD_CLOSE;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CARD_CONFIRM;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CARD_HIDE;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CREATE_CARD_CANCEL;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CREATE_CARD_SEND;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CREATE_CARD_TYPE_SELECT;
import static jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL;
import static jp.welvatro.respon.common.ResponUtil.getJsonStringByName;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.welvatro.respon.AttendEntityActivity;
import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.NameValuePair2;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  AdminCardListviewAdapter -> BounceListView
 *  attendCardList_TEMP  一度のリクエストで表示されるリスト
 *  attendCardList_ALL   教員カードリスト読み込み時の全カード
 */
public class AdminFragment extends Fragment
    implements ASDialogFragment.OnASDialogListener
{
    /**
     * Set from the hosting activity in onCreateView. Being static, they are shared by every
     * instance and hold whatever activity the most recently created view belongs to. Every network
     * callback and dialog here reaches the activity through TAB and the application through APP.
     */
    static ResponApp APP;
    static TabActivity TAB;
    /**
     * List-screen states held in mode: FIRST shows the teacher's cards (first segment), SECOND the
     * course list (second segment), THIRD the closed cards of the course tapped in SECOND. Touch
     * filtering, the action sheet menu, the back icon and overscroll paging all branch on these
     * values.
     */
    static final int VIEW_MODE_FIRST = 0;
    static final int VIEW_MODE_SECOND = 1;
    static final int VIEW_MODE_THIRD = 2;
    /**
     * Shared across instances; each dialog helper dismisses it when it is non-null before showing
     * a new ASDialogFragment.
     */
    static DialogFragment mDialog;
    int mode = VIEW_MODE_FIRST;
    /**
     * TEMP is also the batch handed to the card-log request and the list that refreshListView
     * renders. It must be filled before a log request, and refreshListView empties it after
     * rendering in mode FIRST.
     */
    ArrayList<JSONObject> attendCardList_TEMP = new ArrayList<JSONObject>();
    ArrayList<JSONObject> attendCardList_ALL = new ArrayList<JSONObject>();
    /**
     * Card identifiers parsed out of the first list response in requestCardList.
     * requestCardList_ReadALL joins them with commas into one card request, and
     * requestCardList_Read uses their count as the paging limit.
     */
    ArrayList<String> attendList_CardID = new ArrayList<String>();
    /**
     * Paging cursor: the index where the next batch starts, into attendCardList_ALL in mode FIRST
     * and into attendCardList in mode THIRD. It is reset to 0 whenever a list is reloaded and
     * grows by the batch size, which is 10 at every call site.
     */
    int attendCardReadCount = 0;
    /**
     * True while a card or card-log request for the lists is in flight. requestCardList_Read,
     * requestCardLog_LOG and requestCardList_ReadALL refuse to start while it is set, and their
     * callback paths clear it again.
     */
    boolean attendCardReadFlag = false;
    /**
     * Separate in-flight guard for the closed-card refresh (Max) and older-page (Min) requests, so
     * repeated overscroll events cannot stack them.
     */
    boolean attendCardReadFlag2 = false;
    /**
     * The course entry tapped in the course list; requestClosedCardList_Min and the top-pull
     * reload in mode THIRD read its oid to query that course again.
     */
    JSONObject courseJsonData = null;
    /**
     * Cards currently on screen. In mode FIRST, refreshListView appends each rendered card. In
     * mode THIRD it holds the validated closed cards that requestCardLog_LOG pages through, and
     * each entry is replaced by its merged copy once rendered. Closing a card removes its entry.
     */
    ArrayList<JSONObject> attendCardList = new ArrayList<JSONObject>();
    ArrayList<JSONObject> courseList = new ArrayList<JSONObject>();
    /**
     * Maps each closed card's cardno to the raw entry from the closed-card list. refreshListView
     * uses it to copy memo, scheduled, submitcount and the dates onto the entry it renders after
     * the log request.
     */
    HashMap<String, JSONObject> closedCardMap = new HashMap<String, JSONObject>();
    BounceListView listview = null;
    AdminCardListviewAdapter adp = null;
    /**
     * Created in onCreateView on the main thread; used to defer work until the current callback or
     * lifecycle step has finished.
     */
    Handler mHandler = null;
    /**
     * Course banner added as a list header in mode THIRD; kept so refreshListView can remove it
     * when returning to mode FIRST or SECOND.
     */
    View courseHeaderView = null;
    CustomLoadingDialog loading = null;
    View rootView = null;
    int layoutId = 0;
    /**
     * True from openActionSheet until closeActionSheet. It stops a second sheet from opening and
     * makes the action-bar back and card buttons ignore taps while the sheet is up.
     */
    boolean openActionSheet = false;
    /**
     * tapTime is a wall-clock time before which taps are ignored; handlers push it 1000 ms ahead,
     * or 8000 ms for sending a card. tapFlag is raised when the clicker card type is chosen and
     * keeps the card-type dialog from reopening until that request's callbacks lower it.
     */
    boolean tapFlag = false;
    long tapTime = 0;
    /**
     * mouseX is the last touch x scaled to a 1080-wide screen by the list's touch listener, so the
     * item-tap filter can use fixed bounds. With screenWidth 720, a touch at x 100 becomes 150 and
     * is accepted; a touch at x 200 becomes 300 and is rejected.
     */
    int screenWidth = 0;
    int mouseX = 0;
    /**
     * The four extra choice rows q1_5 to q1_8 are revealed together, so questQ1AddCount is either
     * 0 or 4.
     */
    int questQ1AddCount = 0;
    LinearLayout[] addLayoutList = new LinearLayout[4];
    /**
     * Check state per input box, set by checkPreviewStat: 0 empty, 1 usable, 2 duplicate or too
     * long. Only boxes 0 to 10 are ever set to anything but 0.
     */
    int[] editTextStat = new int[16];
    Button btnPreview = null;
    /**
     * refreshListViewMode is the mode of the last rebuild; a different value makes refreshListView
     * clear the adapter, so -1 forces a full rebuild. refreshListView_lastDate remembers the last
     * date heading in mode FIRST, so a later page continuing the same day adds no second heading.
     */
    int refreshListViewMode = -1;
    String refreshListView_lastDate = "";
    /**
     * Overscroll throttles used by getOverScrolled. readTime blocks any load for one second after
     * the previous one, readTimeWait is the time of the latest top-pull event, and readTimeStart
     * is when the current pull began.
     */
    long readTime = 0;
    long readTimeWait = 0;
    long readTimeStart = 0;

    /**
     * The layout id stored here is the only argument onCreateView reads. It both inflates the view
     * and selects which screen is set up, so fragments must be built through this method.
     */
    public static AdminFragment newInstance(int layoutId) {
        AdminFragment fragment = new AdminFragment();
        Bundle args = new Bundle();
        args.putInt("arg_layoutid", layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        debug2("AdminFragment onCreateView");
        // getArguments is only non-null for fragments created through newInstance.
        layoutId = getArguments().getInt ( "arg_layoutid" );
        rootView = inflater.inflate(layoutId, container, false);

        // The host must be a TabActivity, or the cast fails. TAB and APP are refreshed on every
        // view creation.
        TAB = (TabActivity) getActivity();
        APP = (ResponApp) TAB.getApplication();

        // The preview and create screens hide the bottom bar through the shared flag. The menu is
        // invalidated in both branches so the activity rebuilds it after the flag changes.
        if (layoutId == R.layout.fragment_question_preview
                || layoutId == R.layout.fragment_question_create) {
            SharedData.mResponSettingBottomBarHidden = true;
            TAB.invalidateOptionsMenu();
        } else {
            SharedData.mResponSettingBottomBarHidden = false;
            TAB.invalidateOptionsMenu();
        }

        mHandler = new Handler();

        // カスタムアクションバーで差し替え可能にするための設定
        ActionBar ab = TAB.getSupportActionBar();
        // Only the custom view is shown in the action bar; each branch below installs its own bar
        // layout.
        ab.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
        ab.setDisplayShowTitleEnabled( false );
        ab.setDisplayShowHomeEnabled( false );
        ab.setDisplayShowCustomEnabled( true );
        // A new loading dialog is made for each view; openLoading and closeLoading skip it while
        // it is null.
        loading = new CustomLoadingDialog(getActivity());

        if(layoutId == R.layout.fragment_question_preview){
            //**************************
            // プレビュー画面
            //**************************
            View custombarView = TAB.getLayoutInflater().inflate(R.layout.actionbar_card_preview,null);
            ab.setCustomView(custombarView);
            Toolbar parent =(Toolbar) custombarView.getParent();//first get parent toolbar of current action bar
            parent.setPadding(0,0,0,0);//set padding of the toolbar as 0
            parent.setContentInsetsAbsolute(0,0);//set content inset
            // Resets the clicker lock whenever the view is rebuilt.
            tapFlag = false;
            {   // アイコン［＜］
                ImageButton btnActionBack = (ImageButton) ab.getCustomView().findViewById(R.id.btnActionBack);
                btnActionBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Debounce: a tap within one second of the last accepted tap is dropped.
                        if (System.currentTimeMillis() < tapTime)
                            return;
                        tapTime = System.currentTimeMillis() + 1000;

                        // Pops back to the screen that opened the preview; the typed text stays in
                        // SharedData.mEditTextStr.
                        TAB.popFragment();
                    }
                });
            }
            {   // ボタン［送信］
                Button btnSend = (Button)rootView.findViewById(R.id.btnSend);
                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(System.currentTimeMillis()<tapTime)return;
                        // The long lock covers two chained requests, the course list and then the
                        // card post. requestTrialCardT3 shortens it to one second as soon as the
                        // post is answered, and every error path does the same.
                        tapTime = System.currentTimeMillis() + 8000;
                        requestTrialCourseT3();
                    }
                });
            }

            LinearLayout qt1 = (LinearLayout)rootView.findViewById(R.id.q1_text);
            LinearLayout qs1 = (LinearLayout)rootView.findViewById(R.id.q1  );
            // Counts the non-empty choice boxes 2 to 9, the same count requestTrialCardT3 uses to
            // decide the card's shape.
            int count1 = 0;
            for(int ii=2;ii<10;ii++){
                if(!SharedData.mEditTextStr[ii].equals(""))
                    count1++;
            }

            // Mirrors the rule in requestTrialCardT3: the card is a choice question only when
            // title box 1 is filled and at least two choices exist. Otherwise the preview shows
            // only box 10 as a free-text question; a title with a single choice still previews as
            // free text.
            boolean question_type = !SharedData.mEditTextStr[1].equals("") && count1 >= 2;
            if(!question_type) {
                // Free-text layout: the choice block is hidden and box 10 fills question 1.
                qs1.setVisibility(View.GONE);
                final TextView t1 = (TextView)rootView.findViewById(R.id.q1_text0);
                t1.setText(SharedData.mEditTextStr[10]);
                qt1.setVisibility(View.VISIBLE);
            }else{
                // Choice layout: the title from box 1 sits above the choice rows.
                qt1.setVisibility(View.GONE);
                final TextView t1 = (TextView)rootView.findViewById(R.id.q1_sel0);
                t1.setText(SharedData.mEditTextStr[1]);

                LinearLayout qs1a[] = new LinearLayout[8];
                TextView t1a[] = new TextView[8];
                qs1a[0] = (LinearLayout)rootView.findViewById(R.id.q1_1);
                qs1a[1] = (LinearLayout)rootView.findViewById(R.id.q1_2);
                qs1a[2] = (LinearLayout)rootView.findViewById(R.id.q1_3);
                qs1a[3] = (LinearLayout)rootView.findViewById(R.id.q1_4);
                qs1a[4] = (LinearLayout)rootView.findViewById(R.id.q1_5);
                qs1a[5] = (LinearLayout)rootView.findViewById(R.id.q1_6);
                qs1a[6] = (LinearLayout)rootView.findViewById(R.id.q1_7);
                qs1a[7] = (LinearLayout)rootView.findViewById(R.id.q1_8);
                t1a[0] = (TextView)rootView.findViewById(R.id.q1_text1);
                t1a[1] = (TextView)rootView.findViewById(R.id.q1_text2);
                t1a[2] = (TextView)rootView.findViewById(R.id.q1_text3);
                t1a[3] = (TextView)rootView.findViewById(R.id.q1_text4);
                t1a[4] = (TextView)rootView.findViewById(R.id.q1_text5);
                t1a[5] = (TextView)rootView.findViewById(R.id.q1_text6);
                t1a[6] = (TextView)rootView.findViewById(R.id.q1_text7);
                t1a[7] = (TextView)rootView.findViewById(R.id.q1_text8);

                // Hides the rows past the number of filled choices; with three choices, rows 3 to
                // 7 are hidden.
                for(int ii=count1;ii<8;ii++){
                    qs1a[ii].setVisibility(View.GONE);
                }
                // Fills the visible rows in order and skips empty boxes, so filled boxes 2, 5 and
                // 7 appear as rows 0, 1 and 2 with no gaps.
                int aa1 = 0;
                for(int ii=2;ii<10;ii++){
                    if(!SharedData.mEditTextStr[ii].equals("")) {
                        t1a[aa1].setText(SharedData.mEditTextStr[ii]);
                        aa1++;
                    }
                }
            }

            // 質問数
            int questionTotal = 1;
            final LinearLayout qt2 = (LinearLayout)rootView.findViewById(R.id.q2_text);
            // A second, free-text question only exists when question 1 is a choice question and
            // box 10 has text; otherwise box 10 was already shown as question 1.
            boolean question_type2 = question_type && !SharedData.mEditTextStr[10].equals("");
            if(!question_type2) {
                qt2.setVisibility(View.GONE);
            }else{
                final TextView t2 = (TextView)rootView.findViewById(R.id.q2_text0);
                t2.setText(SharedData.mEditTextStr[10]);
                questionTotal = 2;
            }
            TextView qc1 = (TextView)rootView.findViewById(R.id.question_count);
            // Every % in the template string is replaced by the count, so a template with one %
            // shows 2 when both questions exist.
            if(qc1!=null)qc1.setText(getText(R.string.admin_question_total_count).toString().replaceAll("%",""+questionTotal));
        }
        else if(layoutId == R.layout.fragment_question_create){
            //**************************
            // 入力画面
            //**************************
            // カスタムアクションバーへ差し替え
            View custombarView = TAB.getLayoutInflater().inflate(R.layout.actionbar_card_create,null);
            ab.setCustomView(custombarView);
            Toolbar parent =(Toolbar) custombarView.getParent();//first get parent toolbar of current action bar
            parent.setPadding(0,0,0,0);//set padding of the toolbar as 0
            parent.setContentInsetsAbsolute(0,0);//set content inset
            tapFlag = false;

            {   // アイコン［＜］
                ImageButton btnActionBack = (ImageButton) ab.getCustomView().findViewById(R.id.btnActionBack);
                btnActionBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (System.currentTimeMillis() < tapTime)
                            return;
                        tapTime = System.currentTimeMillis() + 1000;

                        // Unlike the preview's back icon, this opens the list screen anew instead
                        // of popping back.
                        TAB.openFragment(R.layout.fragment_admin);
                    }
                });
            }
            {   // ダイアログタップでキーボード非表示
                // Tapping the form background hides the keyboard and moves focus to the container;
                // failures while hiding the keyboard are ignored.
                final LinearLayout mm = (LinearLayout)rootView.findViewById(R.id.content);
                mm.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager) APP.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                            mm.requestFocus();
                        } catch (Exception ee) {
                        }
                    }
                });
                // Resets the check state and turns null boxes into empty strings, since every
                // check below calls equals on them.
                for(int ii=0;ii<16;ii++) {
                    editTextStat[ii] = 0;
                    if(SharedData.mEditTextStr[ii]==null)
                        SharedData.mEditTextStr[ii] = "";
                }

                // Kept in a field because checkPreviewStat enables and disables it on every edit.
                btnPreview = (Button)rootView.findViewById(R.id.btnPreview);
                btnPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(System.currentTimeMillis()<tapTime)return;
                        tapTime = System.currentTimeMillis() + 1000;

                        // The check is rerun here, so the preview only opens for text that passes
                        // checkPreviewStat at tap time; the keyboard is hidden afterwards.
                        if(checkPreviewStat()) {
                            TAB.openFragment(R.layout.fragment_question_preview);

                            try {
                                InputMethodManager inputMethodManager = (InputMethodManager) APP.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                                mm.requestFocus();
                            } catch (Exception ee) {
                            }
                        }
                    }
                });

                // Cancel always asks for confirmation before leaving the form.
                Button btnCancel = (Button)rootView.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(System.currentTimeMillis()<tapTime)return;
                        tapTime = System.currentTimeMillis() + 1000;
                        if (mDialog != null)
                            mDialog.dismiss();
                        // The answer arrives in onMyDialog2Succeeded as
                        // ASDIALOGREQ_ADMIN_CREATE_CARD_CANCEL, where OK returns to the list
                        // screen.
                        showDialog( TAB, null
                                , getText(R.string.admin_question_create_card_cancel_message).toString()
                                , getText(R.string.dialog_btn_ok).toString()
                                , getText(R.string.dialog_btn_cancel).toString()
                                , ASDIALOGREQ_ADMIN_CREATE_CARD_CANCEL
                        );
                    }
                });

                addLayoutList[0] = (LinearLayout)rootView.findViewById(R.id.q1_5);
                addLayoutList[1] = (LinearLayout)rootView.findViewById(R.id.q1_6);
                addLayoutList[2] = (LinearLayout)rootView.findViewById(R.id.q1_7);
                addLayoutList[3] = (LinearLayout)rootView.findViewById(R.id.q1_8);
                this.questQ1AddCount = 0;

                final ImageButton addBtn = (ImageButton) rootView.findViewById(R.id.q1_add_button);
                // Boxes 6 to 9 hold choices 5 to 8. If any has saved text, all four extra rows are
                // shown on entry so restored choices are not hidden; only whether qidx1 ends above
                // zero matters.
                int qidx1 = 0;
                for(int ii=6;ii<10;ii++){
                    if(!SharedData.mEditTextStr[ii].equals(""))qidx1=ii;
                }
                if(qidx1>0){
                    this.questQ1AddCount = 4;
                    for(int ii=0;ii<questQ1AddCount;ii++){
                        addLayoutList[ii].setVisibility(View.VISIBLE);
                    }
                    if(questQ1AddCount >= 4){
                        addBtn.setImageResource(R.drawable.plus_gray);
                    }
                }

                addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(System.currentTimeMillis()<tapTime)return;
                        tapTime = System.currentTimeMillis() + 1000;

                        // The plus button reveals all four extra rows at once and then switches to
                        // a grey icon; later taps change nothing.
                        if(questQ1AddCount < 4) {
                            addLayoutList[0].setVisibility(View.VISIBLE);
                            addLayoutList[1].setVisibility(View.VISIBLE);
                            addLayoutList[2].setVisibility(View.VISIBLE);
                            addLayoutList[3].setVisibility(View.VISIBLE);
                            questQ1AddCount = 4;

                            if(questQ1AddCount >= 4) {
                                addBtn.setImageResource(R.drawable.plus_gray);
                            }
                        }
                    }
                });

                // Box index map used throughout: 0 card memo, 1 question-1 title, 2 to 9 choices 1
                // to 8, 10 the free-text question. Each box's error label goes into ErrorTextList
                // before checkPreviewStat first runs, because it writes to labels 0 to 10.
                EditText input;
                TextView textError;
                input = (EditText)rootView.findViewById(R.id.q0_label_text);
                textError = (TextView)rootView.findViewById(R.id.q0_label_error);
                ErrorTextList[0] = textError;
                setCreateTextEvent(0,input,textError); // 250文字
                input = (EditText)rootView.findViewById(R.id.q1_text0);
                textError = (TextView)rootView.findViewById(R.id.q1_text0_error);
                ErrorTextList[1] = textError;
                setCreateTextEvent(1,input,textError); // 500文字

                input = (EditText)rootView.findViewById(R.id.q1_text1);
                // The hint is the choice label followed by its number, 1 to 8.
                input.setHint(getText(R.string.admin_question_create_card_q1_select).toString() + "1");
                textError = (TextView)rootView.findViewById(R.id.q1_text1_error);
                ErrorTextList[2] = textError;
                setCreateTextEvent(2,input,textError); // 100文字

                input = (EditText)rootView.findViewById(R.id.q1_text2);
                input.setHint(getText(R.string.admin_question_create_card_q1_select).toString() + "2");
                textError = (TextView)rootView.findViewById(R.id.q1_text2_error);
                ErrorTextList[3] = textError;
                setCreateTextEvent(3,input,textError); // 100文字

                input = (EditText)rootView.findViewById(R.id.q1_text3);
                input.setHint(getText(R.string.admin_question_create_card_q1_select).toString() + "3");
                textError = (TextView)rootView.findViewById(R.id.q1_text3_error);
                ErrorTextList[4] = textError;
                setCreateTextEvent(4,input,textError); // 100文字

                input = (EditText)rootView.findViewById(R.id.q1_text4);
                input.setHint(getText(R.string.admin_question_create_card_q1_select).toString() + "4");
                textError = (TextView)rootView.findViewById(R.id.q1_text4_error);
                ErrorTextList[5] = textError;
                setCreateTextEvent(5,input,textError); // 100文字

                input = (EditText)rootView.findViewById(R.id.q1_text5);
                input.setHint(getText(R.string.admin_question_create_card_q1_select).toString() + "5");
                textError = (TextView)rootView.findViewById(R.id.q1_text5_error);
                ErrorTextList[6] = textError;
                setCreateTextEvent(6,input,textError); // 100文字

                input = (EditText)rootView.findViewById(R.id.q1_text6);
                input.setHint(getText(R.string.admin_question_create_card_q1_select).toString() + "6");
                textError = (TextView)rootView.findViewById(R.id.q1_text6_error);
                ErrorTextList[7] = textError;
                setCreateTextEvent(7,input,textError); // 100文字

                input = (EditText)rootView.findViewById(R.id.q1_text7);
                input.setHint(getText(R.string.admin_question_create_card_q1_select).toString() + "7");
                textError = (TextView)rootView.findViewById(R.id.q1_text7_error);
                ErrorTextList[8] = textError;
                setCreateTextEvent(8,input,textError); // 100文字

                input = (EditText)rootView.findViewById(R.id.q1_text8);
                input.setHint(getText(R.string.admin_question_create_card_q1_select).toString() + "8");
                textError = (TextView)rootView.findViewById(R.id.q1_text8_error);
                ErrorTextList[9] = textError;
                setCreateTextEvent(9,input,textError); // 100文字

                input = (EditText)rootView.findViewById(R.id.q2_text0);
                textError = (TextView)rootView.findViewById(R.id.q2_text0_error);
                ErrorTextList[10] = textError;
                setCreateTextEvent(10,input,textError); // 500文字
            }

            // Checks any restored text once, setting the error labels and the preview button state
            // before the user types.
            checkPreviewStat();

        }else if(layoutId == R.layout.fragment_admin){
            //**************************
            // 教員画面
            //**************************
            // カスタムアクションバーへ差し替え
            View custombarView = TAB.getLayoutInflater().inflate(R.layout.actionbar_admin,null);
            ab.setCustomView(custombarView);
            Toolbar parent =(Toolbar) custombarView.getParent();//first get parent toolbar of current action bar
            parent.setPadding(0,0,0,0);//set padding of the toolbar as 0
            parent.setContentInsetsAbsolute(0,0);//set content inset
            tapFlag = false;

            {   // アイコン［＜］
                ImageButton btnActionBack = (ImageButton) ab.getCustomView().findViewById(R.id.btnActionBack);
                btnActionBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back is only active in mode THIRD, where it returns to the course list
                        // and hides itself again. It is ignored while the action sheet is open.
                        if (openActionSheet) return;
                        if(mode == VIEW_MODE_THIRD){
                            mode = VIEW_MODE_SECOND;
                            requestCourseList();
                            v.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            {   //［カード執筆］ボタン
                Button btnActionCard = (Button) ab.getCustomView().findViewById(R.id.btnActionCard);
                btnActionCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (openActionSheet) return;
                            // When mTrialmanaba is "1", the card type dialog is shown. Any other
                            // value, including null, opens the /ct/ page on mWelvatroServer in a
                            // browser instead.
                            if (SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")) {
                                // The card-type dialog is blocked while a clicker request is
                                // pending and during the tap lock.
                                if (!tapFlag) {
                                    if (System.currentTimeMillis() > tapTime) {
                                        if (mDialog != null)
                                            mDialog.dismiss();
                                        // Show the Alert Dialog box
                                        showDialog( TAB, null
                                                ,  getText(R.string.admin_create_card_message).toString()
                                                ,  getText(R.string.admin_create_card_clicker).toString()
                                                ,  getText(R.string.admin_create_card_question).toString()
                                                ,  ASDIALOGREQ_ADMIN_CREATE_CARD_TYPE_SELECT
                                        );
                                    }
                                }
                            } else {
                                // Web版　Card Create
                                debug("https://" + SharedData.mWelvatroServer + "/ct/");
                                Uri uri = Uri.parse("https://" + SharedData.mWelvatroServer + "/ct/");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                TAB.startActivity(intent);
                            }
                        }catch(Exception ee){
                        }
                    }
                });
            }
            {   // リストボタン
                // Every segment button shares ToggleListener, which decides what to load from the
                // tapped button's id.
                RadioGroup btnSegmentView = (RadioGroup) rootView.findViewById(R.id.btnSegment);
                for (int i = 0; i < btnSegmentView.getChildCount(); i++) {
                    RadioButton ToggleButton = (RadioButton) btnSegmentView.getChildAt(i);
                    ToggleButton.setOnCheckedChangeListener(ToggleListener);
                }
            }
            {   //リストView
                listview = rootView.findViewById(R.id.ListView);
                // Registers this fragment with BounceListView so overscroll events can reach
                // getOverScrolled.
                listview.setParentAdminFragment(this);
                if (listview != null) {
                    // Single choice lets setItemChecked highlight the tapped row while its action
                    // runs.
                    listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    ArrayList<AdminCardItem> arrayList = new ArrayList<AdminCardItem>();
                    // The adapter starts empty; refreshListView fills it once a request completes.
                    adp = new AdminCardListviewAdapter(TAB, R.layout.admin_card_item, arrayList);
                    listview.setAdapter(adp);
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (parent != null && parent.getItemAtPosition(position) != null) {
                                // In the card modes, taps outside the 10 to 240 band of the
                                // 1080-wide scale are ignored and the highlight is cleared. Course
                                // rows in mode SECOND accept a tap anywhere.
                                if (mode==VIEW_MODE_FIRST && (mouseX <= 10 || mouseX >= 240)) {
                                    listview.setItemChecked(position, false);
                                    return;
                                }
                                if (mode==VIEW_MODE_THIRD  && (mouseX <= 10 || mouseX >= 240)) {
                                    debug2("tap position2 ...out");
                                    listview.setItemChecked(position, false);
                                    return;
                                }
                                // Cards whose number TAB.checkCardType rejects cannot be selected
                                // in the card modes.
                                if((mode==VIEW_MODE_FIRST || mode==VIEW_MODE_THIRD)){
                                    String cardNo = getJsonStringByName(( (AdminCardItem) parent.getItemAtPosition(position) ).getEntity(), "attend_number");
                                    if (!TAB.checkCardType(cardNo)) {
                                        listview.setItemChecked(position, false);
                                        return;
                                    }
                                }

                                debug("TAP:" + position);
                                listview.setItemChecked(position, true);
                                // The list stays disabled until the action finishes;
                                // closeActionSheet's animation end or the request callbacks turn
                                // it back on.
                                listview.setEnabled(false);
                                // ｶｰﾄﾞNO判別
                                String cardNo = getJsonStringByName(( (AdminCardItem) parent.getItemAtPosition(position) ).getEntity(), "attend_number");
                                int typeNo = ResponUtil.getCardTypeNumber(cardNo);

                                if (mode == VIEW_MODE_FIRST) {
                                    // Mode FIRST opens the action sheet for the tapped card.
                                    openActionSheet(( (AdminCardItem) parent.getItemAtPosition(position) ).getEntity());
                                } else if (mode == VIEW_MODE_SECOND) {
                                    debug2("onClick VIEW_MODE_SECOND.");
                                    debug2("  *******  max/min = " + oldCardID+","+minCardID);
                                    // A course tap resets both paging bounds, so oldCardID and
                                    // minCardID are rebuilt from the first page. It then loads up
                                    // to ten closed cards, which switches the screen to mode
                                    // THIRD.
                                    courseJsonData = ( (AdminCardItem) parent.getItemAtPosition(position) ).getEntity();
                                    // oid identifies the course in the closed-card request.
                                    String str = getJsonStringByName(courseJsonData, "oid");
                                    if (str != null) {
                                        oldCardID   = 0;
                                        minCardID   = Integer.MAX_VALUE;
                                        requestClosedCardList(courseJsonData,false);
                                    } else {
                                        listview.setEnabled(true);
                                    }
                                } else if (mode == VIEW_MODE_THIRD) {
                                    // Closed cards of type 1 or 7 open no sheet; the list is just
                                    // re-enabled.
                                    if(typeNo == 1 || typeNo == 7 )
                                        listview.setEnabled(true);
                                    else
                                        openActionSheet(( (AdminCardItem) parent.getItemAtPosition(position) ).getEntity());
                                }
                            }
                        }
                    });

                    try {
                        // Reads the display width so touch x can be scaled. If this fails or gives
                        // 0, 1080 is used, which leaves x unscaled.
                        Display display = ((WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        Point point = new Point();
                        display.getSize(point);
                        screenWidth = point.x;

                    } catch (Exception e) {
                    }
                    debug2("screen = " + screenWidth);
                    if (screenWidth <= 0) {
                        screenWidth = 1080;
                        debug2("size error...screen = " + screenWidth);
                    }

                    listview.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // タップ位置を幅1080基準に換算
                            if (screenWidth > 0 ) {
                                mouseX = ((int)event.getX()) * 1080 / screenWidth;
                            }
                            // Returning false leaves the event to the list so item clicks still
                            // fire; the listener only records the position.
                            return false;
                        }
                    });
                    listview.setFocusable(true);

                }
            }
            {   // アクションシート初期化
                // The sheet starts hidden; openActionSheet makes it visible and replays the
                // slide-up animation.
                View actionsheetView = rootView.findViewById(R.id.action_sheet);
                if (actionsheetView != null) {
                    actionsheetView.setVisibility(View.INVISIBLE);
                    Animation btnanim = AnimationUtils.loadAnimation(TAB, R.anim.transin_y_bottom_up);
                    LinearLayout contentlayoutM = (LinearLayout) actionsheetView.findViewById(R.id.content);
                    contentlayoutM.startAnimation(btnanim);
                }
            }

            // リスト読み込み
            requestAttendList(false);
            // Selecting the first segment is posted to the handler, so it runs after the card list
            // request above has been sent.
            initRadioButton();
        }

        return rootView;
    }

    // 質問カード作成前にカード数の上限を確認する
    public boolean requestTrialCourseT3_Check(){
        // Gets the course list, takes the first course's oid and passes it to
        // checkQuestionCardNum. Any failure shows the network-error dialog and releases the tap
        // locks. A good reply returns early, so the follow-on request owns the next step. The
        // result only says whether the request was queued.
        boolean ret = false;
        try{
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        JSONObject json = new JSONObject(path);
                        debug(json.toString(4)); // 整形して出力
                        // jsonStatusCheck returns null for a good reply. A non-null value is
                        // treated as an error, and checkQuestionCardNum shows it as message text.
                        String result = APP.jsonStatusCheck( json );
                        if( result == null ){
                            if (json.has("course") && !json.isNull("course")) {
                                JSONArray array = json.getJSONArray("course");
                                // Only the first course is used; an empty or missing course array
                                // falls through with no dialog.
                                if (array != null && array.length() > 0) {
                                    JSONObject course = array.getJSONObject(0);
                                    if ( course != null && getJsonStringByName(course, "oid" ) != null ) {
                                        String oid = getJsonStringByName(course, "oid"); // course ID
                                        // The card-count check then decides whether the form
                                        // opens.
                                        checkQuestionCardNum(oid);
                                    }
                                    return;
                                }
                            }

                        } else {
                            showDialog( TAB, null
                                    ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                                    ,  getText(R.string.dialog_btn_ok).toString()
                                    ,  null
                                    ,  ASDIALOGREQ_NULL
                            );
                            // The locks are released one second later so the user can retry.
                            tapTime = System.currentTimeMillis() + 1000;
                            tapFlag = false;
                        }
                    } catch (Exception e2) {
                        debug("requestTrialCourse:" + e2);
                        showDialog( TAB, null
                                ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                                ,  getText(R.string.dialog_btn_ok).toString()
                                ,  null
                                ,  ASDIALOGREQ_NULL
                        );
                        tapTime = System.currentTimeMillis() + 1000;
                        tapFlag = false;
                    }
                    closeLoading();
                }

                @Override
                public void onFailed(String path) {
                    debug("requestTrialCourse:" + path);
                    closeLoading();
                    showDialog( TAB, null
                            ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                            ,  getText(R.string.dialog_btn_ok).toString()
                            ,  null
                            ,  ASDIALOGREQ_NULL
                    );
                    tapTime = System.currentTimeMillis() + 1000;
                    tapFlag = false;
                }
            };
            ret = APP.apiGetCourseList( handler );
            if(!ret){
                closeLoading();
                showDialog( TAB, null
                        ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                        ,  getText(R.string.dialog_btn_ok).toString()
                        ,  null
                        ,  ASDIALOGREQ_NULL
                );
                tapTime = System.currentTimeMillis() + 1000;
                tapFlag = false;
            }
        }catch(Exception e){
            debug("requestTrialCourse error e=" + e);
            closeLoading();
            showDialog( TAB, null
                    ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                    ,  getText(R.string.dialog_btn_ok).toString()
                    ,  null
                    ,  ASDIALOGREQ_NULL
            );
            tapTime = System.currentTimeMillis() + 1000;
            tapFlag = false;
        }

        return ret;
    }

    public void checkQuestionCardNum(final String oid) {
        // Asks the server whether another question card may be created in course oid, passing 3,
        // the same type value requestTrialCardT3 posts. A limit status shows the limit message,
        // other errors show the server text, and success opens the input form.
        HttpHandler handler = new HttpHandler() {
            @Override
            public void onCompleted(final String path) {
                try {
                    JSONObject json = new JSONObject(path);
                    String result = APP.jsonStatusCheck(json);
                    Log.d("", "************* "
                            + json);
                    if (result != null) {
                        // A limit status gets its own title and message; any other error shows the
                        // server's text.
                        if (json.has("status") && json.getString("status").equals("limit")) {
                            showDialog(TAB, getText(R.string.admin_question_create_error_message1).toString()
                                    , getText(R.string.admin_question_create_error_message2).toString()
                                    , getText(R.string.dialog_btn_ok).toString()
                                    , null
                                    , ASDIALOGREQ_NULL
                            );
                        } else {
                            showDialog(TAB, null
                                    , result
                                    , getText(R.string.dialog_btn_ok).toString()
                                    , null
                                    , ASDIALOGREQ_NULL
                            );
                        }
                    } else {
                        // 作成可能なので入力画面へ
                        TAB.openFragment(R.layout.fragment_question_create);
                    }
                } catch (final Exception e) {
                    debug("closeCardConfirm error1=" + e);
                    showDialog(TAB, null
                            , getText(R.string.dialog_msg_offline).toString()
                            , getText(R.string.dialog_btn_ok).toString()
                            , null
                            , ASDIALOGREQ_NULL
                    );
                }
            }

            @Override
            public void onFailed(final String path) {
                debug("closeCardConfirm onFailed=" + path);
                showDialog(TAB, null
                        , getText(R.string.dialog_msg_offline).toString()
                        , getText(R.string.dialog_btn_ok).toString()
                        , null
                        , ASDIALOGREQ_NULL
                );
            }
        };
        boolean ret = APP.apiNewCardCheck(oid,3,handler);
        if (!ret) {
            debug("closeCardConfirm error ");
            showDialog(TAB, null
                    , getText(R.string.dialog_msg_offline).toString()
                    , getText(R.string.dialog_btn_ok).toString()
                    , null
                    , ASDIALOGREQ_NULL
            );
        }
    }

    //#################################
    // ロード表示
    //#################################
    // ロード開始
    private void openLoading() {
        debug("openLoading");
        // Does nothing until onCreateView has created the dialog.
        if (loading != null) loading.show();
    }

    // ロード終了
    private void closeLoading() {
        debug("closeLoading");
        if (loading != null) loading.dismiss();
    }

    // ロード終了（エラーメッセージ付き）
    private void errorLoading(int _no) {
        debug("closeLoading");
        // Dismisses the dialog with a message code, such as a network error or an empty list,
        // instead of a plain close.
        if (loading != null) loading.dismiss(_no);
    }

    // アクションシート表示
    public void openActionSheet(final JSONObject mAttendEntity) {
        // Shows the bottom sheet for one card. The card becomes SharedData.mAttendEntity, which
        // every action below reads; then the sheet's number, course name and menu are filled. The
        // menu items depend on mode and card type, and the click handler maps positions back to
        // actions under the same rules. Returns early while a sheet is already open.
        try {
            if (openActionSheet)
                return;
            openActionSheet = true;

            // セット
            SharedData.mAttendEntity = mAttendEntity;
            final View actionsheetView = rootView.findViewById( R.id.action_sheet);
            if (actionsheetView != null) {
                TextView tv = actionsheetView.findViewById(R.id.attend_number);
                // The card number is formatted for display; the course name is localized from
                // nameloc or nameint and left blank if the entry has no course.
                tv.setText(ResponUtil.formatAttendNumber( getJsonStringByName( SharedData.mAttendEntity, "attend_number" ) ));

                tv = actionsheetView.findViewById(R.id.course);
                tv.setText("");
                if (SharedData.mAttendEntity.has("course")) {
                    try {

                        JSONObject course = SharedData.mAttendEntity.getJSONObject("course");
                        if (SharedData.isJapanese())
                            tv.setText(getJsonStringByName(course, "nameloc"));
                        else
                            tv.setText(getJsonStringByName(course, "nameint"));
                    } catch (Exception e2) {
                    }
                }


                // アクションシートのキャンセル
                Button btnCancel = (Button) actionsheetView.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeActionSheet();
                    }
                });
                // Tapping the sheet's backdrop, outside the menu, closes it like Cancel.
                actionsheetView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeActionSheet();
                    }
                });

                // qtype decides whether the trial item is offered; a missing value is treated as
                // empty, which is not c.
                String qtype = "";
                try {
                    qtype = ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "qtype");
                }catch(Exception ee){
                }
                if(qtype==null)qtype = "";

                // メニューボタンリスト表示
                List<DefaultItemData> itemList = new ArrayList<DefaultItemData>();
                // Computed once and captured by the click handler, so the positions it checks
                // match the items added here.
                final int typeNo = ResponUtil.getCardTypeNumber( getJsonStringByName( SharedData.mAttendEntity, "attend_number" ) );

                // Mode FIRST menu, in order: trial (unless qtype is c), player (types 2, 3, 4 and
                // 6 only), then close. A type-2 card shows three items, a type-5 card two, and a
                // type-2 card with qtype c shows player then close.
                if ( mode == VIEW_MODE_FIRST) {
                    // 全教員カード
                    if( !qtype.equals("c"))
                        itemList.add(new DefaultItemData( getText(R.string.admin_actionsheet_button1).toString(), "", false));       //*0
                    if (typeNo == 2 || typeNo == 3 || typeNo == 6 || typeNo == 4 )
                        itemList.add(new DefaultItemData( getText(R.string.admin_actionsheet_button2).toString(), "", false));       //*1
                    itemList.add(new DefaultItemData( getText(R.string.admin_actionsheet_button3).toString(), "", false));      //*2
                } else if ( mode == VIEW_MODE_THIRD) {
                    // 終了カード
                    itemList.add(new DefaultItemData(getText(R.string.admin_closed_actionsheet_button1).toString(), "", false));
                    // Only logs whether the card has a publish list and whether
                    // ResponUtil.checkPublishValidUntil accepts it; the single menu item is the
                    // same in every case.
                    if( mAttendEntity.has("log") && !mAttendEntity.isNull("log") ) {
                        JSONObject mJSONObject = mAttendEntity.getJSONObject("log");
                        if (mJSONObject.has("publish")
                                && !mJSONObject.isNull("publish")
                                && mJSONObject.getJSONArray("publish").length() > 0
                        ) {
                            if (ResponUtil.checkPublishValidUntil(mAttendEntity)) {
                                debug("type2");
                            } else {
                                debug("type3");
                            }
                        } else {
                            debug("type1");
                        }
                    }
                } else {
                    // Course-list mode has no sheet, so nothing is shown.
                    return;
                }

                final ListView btnList = (ListView) actionsheetView.findViewById(R.id.btn_list);
                if (btnList != null) {
                    btnList.setEnabled(true);
                    btnList.setAdapter(new DefaultListviewAdapter(actionsheetView.getContext(), R.layout.actionsheet_item, itemList, true));
                    btnList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Disabled at once so a second tap cannot start another action while
                            // the sheet slides away.
                            btnList.setEnabled(false);
                            debug("Test onItemClick=" + position + " mode=" + mode);
                            closeActionSheet();
                            try {
                                if ( mode == VIEW_MODE_FIRST) {
                                    String qtype = "";
                                    try {
                                        qtype = ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "qtype");
                                    }catch(Exception ee){
                                    }
                                    if(qtype==null)qtype = "";
                                    // With qtype c the trial item is absent, so positions shift by
                                    // one. With a player item, 0 is player and 1 is close; without
                                    // it, the only item, 0, is close, which the conditional index
                                    // catches before the player test.
                                    if( qtype.equals("c")) {
                                        boolean hasPlayer = typeNo == 2 || typeNo == 3 || typeNo == 6 || typeNo == 4;
                                        if (position == (hasPlayer ? 1 : 0)) {
                                            closeCardConfirm();
                                        } else if (position == 0) {
                                            if (TAB.checkCardType(getJsonStringByName(SharedData.mAttendEntity, "attend_number"))) {
                                                openAdminPlayer();
                                            } else {
                                                showDialog( TAB, getText(R.string.input_msg_not_player_title).toString()
                                                        ,  getText(R.string.input_msg_not_player_message).toString()
                                                        ,  getText(R.string.input_msg_not_player_ok).toString()
                                                        ,  null
                                                        ,  ASDIALOGREQ_NULL
                                                );
                                            }
                                        }
                                    } else if( typeNo == 2 || typeNo == 3 || typeNo == 6 || typeNo == 4 ){
                                        // All three items are present: 0 starts the trial, 1 opens
                                        // the player, 2 asks to close.
                                        if (position == 0) {
                                            // ｶｰﾄﾞNO判別
                                            if (TAB.checkCardType(getJsonStringByName(SharedData.mAttendEntity, "attend_number"))) {
                                                sendTrial();
                                            } else {
                                                showDialog( TAB, getText(R.string.input_msg_not_support_title).toString()
                                                        ,  getText(R.string.input_msg_not_support_message).toString()
                                                        ,  getText(R.string.input_msg_not_support_ok).toString()
                                                        ,  null
                                                        ,  ASDIALOGREQ_NULL
                                                );
                                            }
                                        } else if (position == 1) {
                                            if (TAB.checkCardType(getJsonStringByName(SharedData.mAttendEntity, "attend_number"))) {
                                                openAdminPlayer();
                                            } else {
                                                showDialog( TAB, getText(R.string.input_msg_not_player_title).toString()
                                                        ,  getText(R.string.input_msg_not_player_message).toString()
                                                        ,  getText(R.string.input_msg_not_player_ok).toString()
                                                        ,  null
                                                        ,  ASDIALOGREQ_NULL
                                                );
                                            }
                                        } else if (position == 2) {
                                            closeCardConfirm();
                                        }
                                    } else {
                                        // No player item: 0 starts the trial, 1 asks to close.
                                        if (position == 0) {
                                            if (TAB.checkCardType(getJsonStringByName(SharedData.mAttendEntity, "attend_number"))) {
                                                sendTrial();
                                            } else {
                                                showDialog( TAB, getText(R.string.input_msg_not_player_title).toString()
                                                        ,  getText(R.string.input_msg_not_player_message).toString()
                                                        ,  getText(R.string.input_msg_not_player_ok).toString()
                                                        ,  null
                                                        ,  ASDIALOGREQ_NULL
                                                );
                                            }
                                        } else if (position == 1) {
                                            closeCardConfirm();
                                        }
                                    }
                                } else if (mode == VIEW_MODE_THIRD) {
                                    // ｶｰﾄﾞNO判別
                                    boolean ret = TAB.checkCardType(getJsonStringByName(SharedData.mAttendEntity, "attend_number"));
                                    // Position 0 fetches the full card and opens the player; a
                                    // card type that checkCardType rejects only shows the
                                    // unsupported dialog.
                                    if (ret) {
                                        if (position == 0) {
                                            requestCardAndStartPlayer(SharedData.mAttendEntity);
                                            return;
                                        } else if (position == 1) {
                                            publishPlayerConfirm();
                                        }
                                    } else {
                                        showDialog( TAB, getText(R.string.input_msg_not_support_title).toString()
                                        		,  getText(R.string.input_msg_not_support_message).toString()
                                        		,  getText(R.string.input_msg_not_support_ok).toString()
                                        		,  null
                                        		,  ASDIALOGREQ_NULL
                                        );
                                    }
                                }
                            } catch (Exception ee2) {
                            }
                        }
                    });
                    btnList.setFocusable(true);
                }

                // 教員向けアクションシート
                // アクションシートを表示するアニメーション
                actionsheetView.setVisibility(View.VISIBLE);
                // Replays the slide-up on the sheet content each time it opens.
                Animation btnanim = AnimationUtils.loadAnimation( TAB, R.anim.transin_y_bottom_up);
                LinearLayout contentlayoutM = (LinearLayout) actionsheetView.findViewById(R.id.content);
                contentlayoutM.startAnimation(btnanim);
            }
            // Asks the activity to rebuild its options menu now that the sheet is shown.
            TAB.invalidateOptionsMenu();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        debug2("onResume");
        // Posted so the activity's menu setup runs after onResume returns; errors there are
        // ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TAB.onCreateOptionsMenu2();
                } catch (Exception e) {
                }
            }
        });
    }

    //#################################
    // アクションシート
    //#################################
    // アクションシートを閉じる
    public void closeActionSheet() {
        debug("closeActionSheet res=" + Integer.toString(layoutId, 16));
        // アクションシートが開いていない場合
        if (!openActionSheet)
            return;
        // The flag is cleared first, so a second call during the animation returns early.
        openActionSheet = false;
        // Only the card modes have a sheet to animate.
        if( mode == VIEW_MODE_FIRST || mode == VIEW_MODE_THIRD ){
            final View actionsheetView = rootView.findViewById( R.id.action_sheet);
            if (actionsheetView != null) {
                ListView btnList = (ListView) actionsheetView.findViewById(R.id.btn_list);
                // Menu taps are blocked while the sheet slides down.
                if (btnList != null) btnList.setEnabled(false);

                // 教員向けアクションシート
                // アクションシートを非表示にするアニメーション
                Animation btnanim = AnimationUtils.loadAnimation( TAB, R.anim.transin_y_bottom_down);
                // A 150 ms slide; fillAfter keeps the content at its end position until the view
                // is hidden.
                btnanim.setDuration(150);
                btnanim.setFillAfter(true);
                btnanim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only after the slide ends is the sheet hidden and the card list
                        // re-enabled; the list was disabled when an item was tapped.
                        actionsheetView.setVisibility(View.INVISIBLE);
                        TAB.invalidateOptionsMenu();
                        listview.setEnabled(true);
                    }
                });
                LinearLayout contentlayoutM = (LinearLayout) actionsheetView.findViewById(R.id.content);
                contentlayoutM.startAnimation(btnanim);
            }
        }
    }

    // アクションシートが開いているか
    public boolean isOpenActionSheet() {
        debug("isOpenActionSheet res=" + Integer.toString(layoutId, 16));
        return openActionSheet;
    }

    //#################################
    // 科目名
    //#################################
    // 科目名を取得する
    public String getCourseName(){
        // Reads the course from SharedData.mAttendEntity, localized the same way as the sheet.
        // Returns null when there is no course, which leaves the dialog without a title.
        JSONObject course = null;
        String title = null;
        try {
            course = SharedData.mAttendEntity.getJSONObject("course");
            if (SharedData.isJapanese())
                title = getJsonStringByName(course, "nameloc");
            else
                title = getJsonStringByName(course, "nameint");
        }catch(Exception ee){
        }
        return title;
    }

    //#################################
    // ｶｰﾄﾞ終了ダイアログ呼び出し
    //#################################
    public boolean closeCardConfirm() {
        // Cancel is passed as the positive label and OK as the negative, so onMyDialog2Succeeded
        // closes the card on BUTTON_NEGATIVE. Always returns true.
        try {
            if (mDialog != null)
                mDialog.dismiss();
            String title = getCourseName();
            debug2("closeCardConfirm start.");
            // Show the Alert Dialog box
            showDialog( TAB, title
            		,  getText(R.string.admin_dialog_close).toString()
            		,  getText(R.string.dialog_btn_cancel).toString()
            		,  getText(R.string.dialog_btn_ok).toString()
            		,  ASDIALOGREQ_ADMIN_CARD_CLOSE
            );
        } catch (Exception e) {
            debug("closeCard error e=" + e );
            showDialog( TAB, null
            		,  getText(R.string.dialog_msg_offline).toString()
            		,  getText(R.string.dialog_btn_ok).toString()
            		,  null
            		,  ASDIALOGREQ_NULL
            );
        }
        return true;
    }

    //#################################
    // ｶｰﾄﾞ共有ダイアログ呼び出し
    //#################################
    public boolean publishPlayerConfirm() {
        // Same button layout as closeCardConfirm: the execute label is the negative button, which
        // is what the ASDIALOGREQ_ADMIN_CARD_HIDE branch acts on. Always returns false.
        try {
            if (mDialog != null)
                mDialog.dismiss();
            // ｶｰﾄﾞの共有設定
            String title = getCourseName();
            debug2("publishPlayerConfirm start.");
            // Show the Alert Dialog box
            showDialog( TAB, title, getText(R.string.admin_closed_share_message).toString(),
                    getText(R.string.dialog_btn_cancel).toString(),
                    getText(R.string.admin_closed_share_message_ok).toString(),
                    ASDIALOGREQ_ADMIN_CARD_HIDE
            );
        } catch (Exception e) {
            debug("publishPlayerConfirm error e=" + e );
            showDialog( TAB, null,
            		getText(R.string.dialog_msg_offline).toString(),
            		getText(R.string.dialog_btn_ok).toString(),
            		null,
            		ASDIALOGREQ_NULL
            );
        }
        return false;
    }

    //#################################
    // ｶｰﾄﾞリスト読み込み
    //#################################
    public boolean requestAttendList(boolean _clear) {
        // First step of the card list load: resets the cursors and lists and requests the card id
        // list, whose reply goes to requestCardList. _clear true, from the top pull, keeps the
        // rows shown until refreshListView replaces them; false empties the list at once. A failed
        // status triggers one cookie recovery and a retry.
        openLoading();
        boolean ret = false;
        try {
            // Every list and the paging cursor are reset so the reply starts a new list.
            attendCardList.clear();
            closedCardMap.clear();
            attendList_CardID.clear();
            attendCardReadCount = 0;
            if(!_clear) {
                adp.clear();
                adp.notifyDataSetChanged();
            }
            debug2("requestAttendList start." + _clear);

            // ➀カードIDを取得
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        // The segment buttons, locked when the request was sent, are unlocked as
                        // soon as any reply arrives.
                        radioButtonLock(true);
                        debug2("requestAttendList OK." + path);
                        JSONObject json = new JSONObject(path);
                        String result = APP.jsonStatusCheck( json );
                        // An error status on the first attempt since the segments were last
                        // switched gets one cookie recovery. cardListLoadF stops a second
                        // recovery, and if apiRecovery cannot be queued, the network error is
                        // shown below.
                        if( result != null ) {
                            if(!cardListLoadF) {
                                cardListLoadF = true;
                                // cookie切断=>復旧かけてリトライ
                                HttpHandler httphandler = new HttpHandler() {

                                    // Recovery reply: each cookie entry is written to the web
                                    // cookie store for the server and collected into
                                    // SharedData.mCookies. The account is then saved and the list
                                    // requested again.
                                    public void onCompleted(String path) {
                                        try {
                                            JSONObject json = new JSONObject(path);
                                            String result = APP.jsonStatusCheck(json);
                                            Log.d("", "**************recovery");
                                            // A failed recovery only closes the loader; no further
                                            // retry is made.
                                            if (result != null) {
                                                closeLoading();
                                            } else {
                                                // getJSONArray throws when the key is missing, so a
                                                // reply without list is logged as a failed recovery.
                                                JSONArray array = json.getJSONArray("list");
                                                if (array != null
                                                        && array.length() > 0) {
                                                    String cookieAll = "";
                                                    for (int i = 0; i < array.length(); i++) {
                                                        try {
                                                            JSONObject jdata = array.getJSONObject(i);
                                                            // Each cookie is set on mWelvatroServer as
                                                            // "name=value;expires=...;" and is also appended
                                                            // with a "___=___;" separator. With a single cookie
                                                            // named a with value b, the stored string becomes
                                                            // "cookie_ver1___=___;a=b;expires=...;___=___;".
                                                            String cookie = jdata.getString("name") + "=" + jdata.getString("value") + ";";
                                                            cookie += "expires=" + jdata.getString("expires") + ";";
                                                            cookieAll += cookie;
                                                            cookieAll += "___=___;";
                                                            Log.d("", jdata.getString("name") + "");
                                                            CookieManager cookieManager = CookieManager.getInstance();
                                                            // Each cookie is applied for the server's https
                                                            // origin as soon as it is read, and the store is
                                                            // synced after each one.
                                                            cookieManager.setCookie("https://" + SharedData.mWelvatroServer, cookie);
                                                            APP.cookieSyncManager_sync();
                                                        } catch (Exception e) {
                                                            Log.d("", "error....");
                                                        }
                                                    }
                                                    SharedData.mCookies = "cookie_ver1___=___;" + cookieAll;
                                                    debug(SharedData.mCookies + "");
                                                    // cookie登録
                                                    APP.saveUserAccount(null, SharedData.mCurrentAccountNum);
                                                }
                                                // 再試行
                                                requestAttendList(false);
                                            }
                                        } catch (Exception e2) {
                                            debug("sendNewsRequest:" + e2);
                                            closeLoading();
                                        }
                                    }

                                    public void onFailed(String path) {
                                        debug("sendNewsRequest:" + path);
                                        closeLoading();
                                    }
                                };
                                // Returns only when recovery was queued; otherwise execution falls
                                // through to the network error.
                                if (APP.apiRecovery(httphandler)) {
                                    return;
                                }
                            }
                        }else if (json.has("list") && !json.isNull("list")) {
                            JSONArray array = json.getJSONArray("list");
                            // An empty list still calls refreshListView, which clears the rows in
                            // mode FIRST, and then shows the zero-cards message.
                            if ( array == null || array.length() <= 0) {
                                refreshListView();
                                errorLoading(CustomLoadingDialog.MESSAGE_ADMIN_LIST_ZERO);
                                return;
                            } else {
                                attendCardList.clear();
                                // The ids go on to requestCardList, which fetches the cards
                                // themselves.
                                requestCardList(array);
                                return;
                            }
                        }
                    } catch (Exception e2) {
                        debug("requestAttendList:" + e2);
                    }
                    // Reached for an error status after recovery was used or could not start, for
                    // a reply without a list, and for a parse failure.
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                }

                @Override
                public void onFailed(String path) {
                    radioButtonLock(true);
                    debug("requestAttendList:" + path);
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                }
            };
            ret = APP.apiGetAttendList_Admin(0, handler);
            if(!ret){
                errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
            }else{  // RadioButton の連打防止
                // The segments stay locked from here until a reply; onCompleted and onFailed
                // unlock them.
                radioButtonLock(false);
            }
        } catch (Exception e) {
            debug("requestAttendList error e=" + e );
            errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
        }

        return ret;
    }

    /**
     * Enables (true) or disables (false) every segment button. ToggleListener returns early for
     * disabled buttons, so changes made while locked are ignored.
     */
    void radioButtonLock(boolean _f){
        RadioGroup btnSegmentView = (RadioGroup) rootView.findViewById(R.id.btnSegment);
        for (int i = 0; i < btnSegmentView.getChildCount(); i++) {
            try {
                RadioButton ToggleButton = (RadioButton) btnSegmentView.getChildAt(i);
                ToggleButton.setEnabled(_f);
            }catch(Exception ee){
            }
        }
    }

    //#################################
    // コースリスト読み込み
    //#################################
    public boolean requestCourseList(){
        // Clears the lists and adapter and requests the course list. A good non-empty reply stores
        // every course in courseList and renders it in mode SECOND. Any other reply drops mode
        // back to FIRST and shows the network error; a transport failure shows the error but keeps
        // the mode.
        openLoading();
        boolean ret = false;
        try {
            attendCardList.clear();
            closedCardMap.clear();
            adp.clear();
            adp.notifyDataSetChanged();
            debug2("requestCourseList start.");
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        JSONObject json = new JSONObject(path);
                        String result = APP.jsonStatusCheck( json );
                        if( result == null && json.has("course") && !json.isNull("course")) {
                            JSONArray array = json.getJSONArray("course");
                            if ( array != null && array.length() > 0) {
                                courseList.clear();
                                for(int i = 0; i < array.length(); i++) {
                                    JSONObject course = array.getJSONObject(i);
                                    courseList.add(course);
                                }
                                refreshListView();
                                closeLoading();
                                return;
                            }
                        }
                    } catch (Exception e2) {
                        debug("requestAttendList:" + e2);
                    }
                    mode = VIEW_MODE_FIRST;
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                }

                @Override
                public void onFailed(String path) {
                    debug("requestAttendList:" + path);
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                }
            };

            ret = APP.apiGetCourseList(handler);
            if(!ret){
                errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
            }
        }catch(Exception ex){
            debug("requestAttendList error e=" + ex);
            errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
        }
        return ret;
    }

    //#################################
    // 終了カードリスト読み込み
    //#################################
    // _course: 選択した科目
    public boolean requestClosedCardList( final JSONObject _course, final boolean reloadF ){
        // Loads the first page of a course's closed cards. The query asks for ten cards, and when
        // oldCardID is above 0 only for cards after that id. A course tap sets oldCardID to 0
        // first, so the suffix for a fresh course is ?enable=room&count=10. The reply goes to the
        // JSONArray overload, which builds the header, fills attendCardList and switches to mode
        // THIRD.
        debug2("requestClosedCardList start. json");
        debug2("**************************************** json 1");
        attendCardList.clear();

        boolean ret = false;
        attendCardReadCount = 0;
        // Reset so the lowest id in this page becomes the cursor for older pages.
        minCardID = Integer.MAX_VALUE;
        openLoading();
        try {
            attendCardList.clear();
            closedCardMap.clear();
            // reloadF true keeps the rows already shown until the new ones arrive.
            if (!reloadF) {
                adp.clear();
                adp.notifyDataSetChanged();
            }
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        JSONObject json = new JSONObject(path);
                        debug("requestClosedCardList" + json.toString(4));
                        String result = APP.jsonStatusCheck( json );
                        if( result == null && json.has("list") && !json.isNull("list")) {
                            JSONArray array = json.getJSONArray("list");
                            // An empty reply still runs the overload with a null array, so the
                            // course header and mode THIRD are set with no cards.
                            if ( array == null || array.length() <= 0) {
                                requestClosedCardList( null, _course, reloadF );
                                closeLoading();
                                return;
                            } else {
                                if(!requestClosedCardList( array, _course, reloadF )){
                                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                                    listview.setEnabled(true);
                                }
                                return;
                            }
                        }
                    } catch (Exception e2) {
                        debug("requestAttendList:" + e2);
                    }
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                    listview.setEnabled(true);
                }

                @Override
                public void onFailed(String path) {
                    debug("requestAttendList:" + path);
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                    listview.setEnabled(true);
                }
            };
            debug2( "requestClosedCardList" +  ResponUtil.getJsonStringByName(_course, "oid") );
            String opStr = "";
            if( oldCardID > 0 ){
                opStr = "?enable=room";
                opStr += "&since=" + oldCardID;
                opStr += "&count=10";
            } else
                opStr = "?enable=room&count=10";

            debug2( "  opStr=" + oldCardID );
            // The course oid followed by the query suffix forms the request argument.
            ret = APP.apiGetCourseaAtendlistClosed(  ResponUtil.getJsonStringByName( _course, "oid" )+opStr, handler );
            if(!ret){
                errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
            }
        } catch (Exception e) {
            debug("requestAttendList error e=" + e );
            errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
        }
        // If the request was never queued, no callback will re-enable the list, so it is done
        // here.
        if(!ret){
            listview.setEnabled(true);
        }

        return ret;
    }
    /**
     * Top-pull refresh in mode THIRD: asks for cards newer than oldCardID. attendCardReadFlag2
     * rejects a second refresh or older-page request while one is in flight.
     */
    public boolean requestClosedCardList_Max( final JSONObject _course, final boolean reloadF ){
        debug2("requestClosedCardList start. json");
        debug2("**************************************** json max");
        if( attendCardReadFlag2 ) return false;
        boolean ret = false;
        openLoading();
        try {
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        attendCardReadFlag2 = false;
                        JSONObject json = new JSONObject(path);
                        debug("requestClosedCardList" + json.toString(4));
                        String result = APP.jsonStatusCheck( json );
                        if( result == null && json.has("list") && !json.isNull("list")) {
                            JSONArray array = json.getJSONArray("list");
                            // With no newer cards, the rows stay as they are.
                            if ( array == null || array.length() <= 0) {
                                requestClosedCardList_Max( null, _course, reloadF );
                                closeLoading();

                                return;
                            } else {
                                // 新着分が10枚に満たない場合は既存のカードで補う
                                int count = 10-array.length();
                                // For example, 3 new cards and 25 shown give count 7: the first
                                // seven shown cards are appended and the list restarts with ten
                                // entries. With 12 new cards, count is negative and nothing is
                                // added.
                                if(count>attendCardList.size()) count = attendCardList.size();
                                for(int ii=0;ii<count;ii++){
                                    JSONObject json2 = attendCardList.get(ii);
                                    array.put(json2);
                                }
                                // Everything is reset before re-rendering, so paging restarts from
                                // the merged array and minCardID is recomputed from it.
                                attendCardList.clear();
                                closedCardMap.clear();
                                adp.clear();
                                adp.notifyDataSetChanged();
                                attendCardReadCount = 0;
                                minCardID = Integer.MAX_VALUE;
                                // reloadF true skips rebuilding the course header, which is
                                // already in place.
                                if(!requestClosedCardList_Max( array, _course, true )){
                                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                                    listview.setEnabled(true);
                                }
                                return;
                            }
                        }
                    } catch (Exception e2) {
                        debug("requestAttendList:" + e2);
                    }
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                    listview.setEnabled(true);
                }

                @Override
                public void onFailed(String path) {
                    attendCardReadFlag2 = false;
                    debug("requestAttendList:" + path);
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                    listview.setEnabled(true);
                }
            };
            debug2( "requestClosedCardList" +  ResponUtil.getJsonStringByName(_course, "oid") );
            String opStr = "";
            if( oldCardID > 0 ){
                opStr = "?enable=room";
                opStr += "&since=" + oldCardID;
                opStr += "&count=10";
            } else
                opStr = "?enable=room&count=10";

            debug2( "  opStr=" + oldCardID );
            // Set just before sending; onCompleted and onFailed clear it, and so does the failure
            // path below.
            attendCardReadFlag2 = true;
            ret = APP.apiGetCourseaAtendlistClosed( ResponUtil.getJsonStringByName( _course, "oid" )+opStr, handler );
            if(!ret){
                errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
            }
        } catch (Exception e) {
            debug("requestAttendList error e=" + e );
            errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
        }
        if(!ret){
            listview.setEnabled(true);
            attendCardReadFlag2 = false;
        }

        return ret;
    }

    /**
     * Loads the next older page of the current course for the bottom overscroll. Once minCardID is
     * known, the query asks for ten cards up to it; minCardID 50 gives
     * ?enable=room&until=50&count=10. The received cards are appended to those already shown.
     */
    public boolean requestClosedCardList_Min( int count ){
        debug2("requestClosedCardList start. json");
        debug2("**************************************** json min1 &"+attendCardReadCount);
        final JSONObject _course = courseJsonData;
        // Needs a course chosen in mode SECOND.
        if( _course == null ) return false;
        if( attendCardReadFlag2 ) return false;
        boolean ret = false;
        openLoading();
        try {
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        JSONObject json = new JSONObject(path);
                        debug("requestClosedCardList" + json.toString(4));
                        String result = APP.jsonStatusCheck( json );
                        if( result == null && json.has("list") && !json.isNull("list")) {
                            JSONArray array = json.getJSONArray("list");
                            if ( array == null || array.length() <= 0) {
                                // An empty reply appends nothing.
                                requestClosedCardList_Min( null, _course,true );
                                closeLoading();
                                attendCardReadFlag2 = false;
                                return;
                            } else {
                                if(!requestClosedCardList_Min( array, _course,true )){
                                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                                    listview.setEnabled(true);
                                }
                                attendCardReadFlag2 = false;
                                return;
                            }
                        }
                    } catch (Exception e2) {
                        debug("requestAttendList:" + e2);
                        attendCardReadFlag2 = false;
                    }
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                    listview.setEnabled(true);
                    attendCardReadFlag2 = false;
                }

                @Override
                public void onFailed(String path) {
                    debug("requestAttendList:" + path);
                    errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                    listview.setEnabled(true);
                    attendCardReadFlag2 = false;
                }
            };
            debug2( "requestClosedCardList" +  ResponUtil.getJsonStringByName(_course, "oid") );
            String opStr = "";
            if( minCardID < Integer.MAX_VALUE ){
                opStr = "?enable=room";
                opStr += "&until=" + minCardID;
                opStr += "&count=10";
            } else
                opStr = "?enable=room&count=10";

            debug2( "  opStr=" + minCardID );
            attendCardReadFlag2 = true;
            ret = APP.apiGetCourseaAtendlistClosed( ResponUtil.getJsonStringByName( _course, "oid" )+opStr, handler );
            if(!ret){
                errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
                attendCardReadFlag2 = false;
            }
        } catch (Exception e) {
            debug("requestAttendList error e=" + e );
            errorLoading(CustomLoadingDialog.MESSAGE_NETWORK_ERROR);
            attendCardReadFlag2 = false;
        }
        // If the request was not queued, this closes the loader the caller opened and re-enables
        // the list.
        if(!ret){
            listview.setEnabled(true);
            closeLoading();
        }
        return ret;
    }

    /**
     * Renders a page of closed cards for _course. Unless reloadF is set, it first builds the
     * course banner and puts it above the list. Each entry with both cardno and cardid that passes
     * AdminCloseCardDataValidation is recorded in closedCardMap and attendCardList, and
     * requestCardLog_LOG(10) requests logs for the first ten. mode becomes THIRD even for a null
     * array.
     */
    public boolean requestClosedCardList( JSONArray array, JSONObject _course, boolean reloadF ){
        debug2("** requestClosedCardList start.");
        debug2("**************************************** json 2");
        boolean ret = false;
        try {
            if( !reloadF ){
                {   // 科目名表記
                    LayoutInflater layoutInflater = TAB.getLayoutInflater();
                    courseHeaderView = layoutInflater.inflate(R.layout.admin_course_item, null);

                    TextView title = (TextView) courseHeaderView.findViewById(R.id.title);
                    TextView teacher = (TextView) courseHeaderView.findViewById(R.id.teacher);
                    TextView message = (TextView) courseHeaderView.findViewById(R.id.message);
                    ImageView arrow = (ImageView) courseHeaderView.findViewById(R.id.arrow_icon);
                    AsyncLoaderImageView courseIcon = (AsyncLoaderImageView) courseHeaderView.findViewById(R.id.course_icon);

                    if (SharedData.isJapanese())
                        title.setText(getJsonStringByName(_course, "nameloc"));
                    else
                        title.setText(getJsonStringByName(_course, "nameint"));
                    if (SharedData.isJapanese())
                        teacher.setText(getJsonStringByName(_course, "teacher"));
                    else
                        teacher.setText(getJsonStringByName(_course, "teacherint"));
                    // コースアイコン
                    if (getJsonStringByName(_course, "courseicon") != null
                            && getJsonStringByName(_course, "courseicon").length() > 0) {
                        String str = "https://" + SharedData.mWelvatroServer  + getJsonStringByName(_course, "courseicon");
                        courseIcon.loadImageUrl(TAB, str);
                    }
                    // The time line is left blank for account number 1.
                    if( SharedData.mCurrentAccountNum == 1 )
                        message.setText("");
                    else
                        message.setText(ResponUtil.getCourseTimeString(_course));

                    arrow.setVisibility(View.INVISIBLE);

                    {   // アイコン［＜］
                        ImageButton btnActionBack = (ImageButton) TAB.getSupportActionBar().getCustomView().findViewById(R.id.btnActionBack);
                        // The back icon appears so the user can return to the course list.
                        btnActionBack.setVisibility(View.VISIBLE);
                    }
                    adp.clear();
                    // The adapter is detached before the header is added and attached again, since
                    // older platform ListViews only accept headers before an adapter is set.
                    listview.setAdapter(null);
                    listview.addHeaderView(courseHeaderView);//リストビューにヘッダを追加
                    listview.setAdapter(adp);
                    adp.notifyDataSetChanged();
                }
            }
            
            if( array != null ) {
                // This first page replaces whatever was held before.
                attendCardList.clear();
                closedCardMap.clear();
                JSONArray sendArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonobj = array.getJSONObject(i);
                    String cardno = ResponUtil.getJsonStringByName(jsonobj, "cardno");
                    String cardid = ResponUtil.getJsonStringByName(jsonobj, "cardid");
                    if (cardno != null && cardid!=null) {
                        if( APP.AdminCloseCardDataValidation(jsonobj) ) {
                            sendArray.put(cardno);
                            closedCardMap.put(cardno,jsonobj);

                            // attend_number and cardId are the keys the sheet, the player request
                            // and refreshListView read; the course object is attached so
                            // getCourseName works for closed cards.
                            jsonobj.put("attend_number", cardno);
                            jsonobj.put("cardId", cardid);
                            jsonobj.put("course", _course);
                            jsonobj.put("idx", "0");
                            attendCardList.add(jsonobj);
                        }

                        try {
                            // Every entry with a numeric cardid moves the paging bounds, whether
                            // or not it passed validation; ids 41, 45 and 50 on a fresh page give
                            // oldCardID 50 and minCardID 41. Non-numeric ids are skipped silently.
                            int cardid_i = Integer.parseInt(cardid);
                            debug2("get cardID"  + oldCardID+">"+cardid_i+"<"+minCardID);
                            if( cardid_i > oldCardID ) oldCardID = cardid_i;
                            if( cardid_i < minCardID ) minCardID = cardid_i;
                        } catch( Exception ee){}
                    }
                }
                // --------------------------------------------------------
                // Log取得そのもの
                // --------------------------------------------------------
                ret = requestCardLog_LOG(10);
            }
            // Set even when the array is null, so an empty course still shows as mode THIRD.
            mode = VIEW_MODE_THIRD;
        } catch (Exception e) {
            closeLoading();
            debug("requestCardList error e=" + e);
        }
        if(!ret){
            listview.setEnabled(true);
        }

        return ret;
    }

    /**
     * Same processing as the array overload of requestClosedCardList, except that attendCardList
     * and closedCardMap are not cleared here, because requestClosedCardList_Max clears them before
     * calling. The header's time line is always shown.
     */
    public boolean requestClosedCardList_Max( JSONArray array, JSONObject _course, boolean reloadF ){
        debug2("** requestClosedCardList start.");
        debug2("**************************************** json max2");
        boolean ret = false;
        try {
            if( !reloadF ){
                {   // 科目名表記
                    LayoutInflater layoutInflater = TAB.getLayoutInflater();
                    courseHeaderView = layoutInflater.inflate(R.layout.admin_course_item, null);

                    TextView title = (TextView) courseHeaderView.findViewById(R.id.title);
                    TextView teacher = (TextView) courseHeaderView.findViewById(R.id.teacher);
                    TextView message = (TextView) courseHeaderView.findViewById(R.id.message);
                    ImageView arrow = (ImageView) courseHeaderView.findViewById(R.id.arrow_icon);
                    AsyncLoaderImageView courseIcon = (AsyncLoaderImageView) courseHeaderView.findViewById(R.id.course_icon);

                    if (SharedData.isJapanese())
                        title.setText(getJsonStringByName(_course, "nameloc"));
                    else
                        title.setText(getJsonStringByName(_course, "nameint"));
                    if (SharedData.isJapanese())
                        teacher.setText(getJsonStringByName(_course, "teacher"));
                    else
                        teacher.setText(getJsonStringByName(_course, "teacherint"));
                    // コースアイコン
                    if (getJsonStringByName(_course, "courseicon") != null
                            && getJsonStringByName(_course, "courseicon").length() > 0) {
                        String str = "https://" + SharedData.mWelvatroServer  + getJsonStringByName(_course, "courseicon");
                        courseIcon.loadImageUrl(TAB, str);
                    }
                    message.setText(ResponUtil.getCourseTimeString(_course));

                    arrow.setVisibility(View.INVISIBLE);

                    {   // アイコン［＜］
                        ImageButton btnActionBack = (ImageButton) TAB.getSupportActionBar().getCustomView().findViewById(R.id.btnActionBack);
                        btnActionBack.setVisibility(View.VISIBLE);
                    }
                    adp.clear();
                    listview.setAdapter(null);
                    listview.addHeaderView(courseHeaderView);//リストビューにヘッダを追加
                    listview.setAdapter(adp);
                    adp.notifyDataSetChanged();
                }
            }

            if( array != null ) {
                JSONArray sendArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonobj = array.getJSONObject(i);
                    String cardno = ResponUtil.getJsonStringByName(jsonobj, "cardno");
                    String cardid = ResponUtil.getJsonStringByName(jsonobj, "cardid");
                    if (cardno != null && cardid!=null) {
                        if( APP.AdminCloseCardDataValidation(jsonobj) ) {
                            sendArray.put(cardno);
                            closedCardMap.put(cardno,jsonobj);

                            jsonobj.put("attend_number", cardno);
                            jsonobj.put("cardId", cardid);
                            jsonobj.put("course", _course);
                            jsonobj.put("idx", "0");
                            attendCardList.add(jsonobj);
                        }

                        try {
                            int cardid_i = Integer.parseInt(cardid);
                            debug2("get cardID"  + oldCardID+">"+cardid_i+"<"+minCardID);
                            if( cardid_i > oldCardID ) oldCardID = cardid_i;
                            if( cardid_i < minCardID ) minCardID = cardid_i;
                        } catch( Exception ee){}
                    }
                }
                // --------------------------------------------------------
                // Log取得そのもの
                // --------------------------------------------------------
                ret = requestCardLog_LOG(10);
            }
            mode = VIEW_MODE_THIRD;
        } catch (Exception e) {
            closeLoading();
            debug("requestCardList error e=" + e);
        }
        if(!ret){
            listview.setEnabled(true);
        }

        return ret;
    }


    /**
     * Appends an older page: entries are added after the cards already held, with no header or
     * mode change. requestCardLog_LOG(10) then continues from the current cursor, which already
     * points past the earlier pages.
     */
    public boolean requestClosedCardList_Min( JSONArray array, JSONObject _course, boolean reloadF ){
        debug2("** requestClosedCardList start.");
        debug2("**************************************** json min2");
        boolean ret = false;
        try {
            if( array != null ) {
                JSONArray sendArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonobj = array.getJSONObject(i);
                    String cardno = ResponUtil.getJsonStringByName(jsonobj, "cardno");
                    String cardid = ResponUtil.getJsonStringByName(jsonobj, "cardid");
                    if (cardno != null && cardid!=null) {
                        if( APP.AdminCloseCardDataValidation(jsonobj) ) {
                            sendArray.put(cardno);
                            closedCardMap.put(cardno,jsonobj);

                            jsonobj.put("attend_number", cardno);
                            jsonobj.put("cardId", cardid);
                            jsonobj.put("course", _course);
                            jsonobj.put("idx", "0");
                            debug2("*** get=" + attendCardList.size() +" /// "+ jsonobj);
                            attendCardList.add(jsonobj);
                        }

                        try {
                            int cardid_i = Integer.parseInt(cardid);
                            debug2("get cardID"  + oldCardID+">"+cardid_i+"<"+minCardID);
                            if( cardid_i > oldCardID ) oldCardID = cardid_i;
                            if( cardid_i < minCardID ) minCardID = cardid_i;
                        } catch( Exception ee){}
                    }
                }
                // --------------------------------------------------------
                // Log取得そのもの
                // --------------------------------------------------------
                ret = requestCardLog_LOG(10);
            }
        } catch (Exception e) {
            closeLoading();
            debug("requestCardList error e=" + e);
        }
        if(!ret){
            listview.setEnabled(true);
        }
        return ret;
    }

    //#################################
    // ｶｰﾄﾞリスト読み込み
    //#################################
    public boolean requestCardList( JSONArray array ){
        // Turns the id array into strings by printing it, removing brackets and quotes and
        // splitting on commas; [101,102] gives 101 and 102. Empty pieces are dropped, and then all
        // cards are fetched in one request.
        boolean ret = false;
        try {
            debug2("*** requestCardList start.");
            String jsonData = array.toString();
            debug( jsonData.replaceAll("\\Q[\\E", "").replaceAll("\\Q]\\E", "") );

            String jsonData2 = array.toString().replaceAll("\\Q[\\E", "").replaceAll("\\Q]\\E", "").replaceAll( "\\Q\"\\E","");
            debug2( "str="+jsonData2 );
            String[] jsonColumns = jsonData2.split(",", 0);

            attendList_CardID.clear();
            for (int i = 0; i < jsonColumns.length; i++) {
                if( !jsonColumns[i].equals("") ) attendList_CardID.add(jsonColumns[i]);
            }
            debug2("attendList_CardID.size() = " + attendList_CardID.size() );

            // Cleared so requestCardList_ReadALL is not refused by a leftover in-flight flag.
            attendCardReadFlag = false;
            ret = requestCardList_ReadALL();

            if( !ret ) {
                closeLoading();
                listview.setEnabled(true);
            }
        } catch (Exception e) {
            closeLoading();
            debug("requestCardList error e=" + e );
            listview.setEnabled(true);
        }
        return ret;
    }

    /**
     * Copies the next _count cards from attendCardList_ALL into TEMP and requests their logs. The
     * cursor moves by _count even when fewer remain: with 25 ids and the cursor at 20, cards 20 to
     * 24 are copied and the cursor becomes 30, so the next call stops at the first check.
     */
    public boolean requestCardList_Read(int _count){
        if( attendCardReadCount>=attendList_CardID.size() )return false;
        if( attendCardReadFlag )return false;
        boolean ret = false;
        try {
            attendCardList_TEMP.clear();
            // Copying stops at the end of attendCardList_ALL or after _count entries, whichever
            // comes first.
            for(int idx = attendCardReadCount; idx < attendCardList_ALL.size(); idx++) {
                if( (idx-attendCardReadCount) >= _count ) break;
                JSONObject jsonobj = attendCardList_ALL.get(idx);
                attendCardList_TEMP.add(jsonobj);
            }

            attendCardReadCount = attendCardReadCount + _count;
            attendCardReadFlag = true;
            ret = requestCardLog();
        } catch(Exception ee){
            closeLoading();
            debug("requestCardList error e=" + ee);
            listview.setEnabled(true);
            attendCardReadFlag = false;
        }
        return ret;
    }

    // 履修カードログ取得
    public boolean requestCardLog(){
        // Sends TEMP to the update-log request; on a good reply refreshListView renders TEMP. The
        // loader and the list are released on every outcome. Also called after a card is
        // published, with whatever TEMP holds at that time.
        boolean ret = false;
        try{
            debug2("requestCardLog start.");
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    closeLoading();
                    listview.setEnabled(true);

                    try {
                        JSONObject json = new JSONObject(path);
                        String result = APP.jsonStatusCheck( json );
                        if( result == null ){
                            refreshListView();
                        }
                    } catch (Exception e2) {
                        debug("requestCardLog:" + e2);
                    }
                    attendCardReadFlag = false;
                }

                @Override
                public void onFailed(String path) {
                    closeLoading();
                    debug("requestCardLog:" + path);
                    listview.setEnabled(true);
                    attendCardReadFlag = false;
                }
            };

            debug2(""+attendCardList_TEMP);
            ret = APP.apiBahamaGetAttendCardUpdateLog( attendCardList_TEMP, handler, false );
            if( !ret ) {
                closeLoading();
                listview.setEnabled(true);
                attendCardReadFlag = false;
            }
        }catch(Exception ee){
            closeLoading();
            listview.setEnabled(true);
            debug("requestCardLog error e=" + ee);
            attendCardReadFlag = false;
        }
        return ret;
    }

    public boolean requestCardLog_Reload(){
        return false;
    }

    /**
     * Mode THIRD counterpart of requestCardList_Read, paging attendCardList. It copies up to
     * _count cards from the cursor into TEMP and advances the cursor only once the request is
     * queued. With 23 cards and the cursor at 20, cards 20 to 22 are sent and the cursor becomes
     * 30.
     */
    public boolean requestCardLog_LOG(int _count){
        if( attendCardReadCount>=attendCardList.size() )return false;
        if( attendCardReadFlag )return false;
        boolean ret = false;
        try{
            debug2("requestCardLog start.LOG");
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    closeLoading();
                    listview.setEnabled(true);

                    try {
                        JSONObject json = new JSONObject(path);
                        String result = APP.jsonStatusCheck( json );
                        if( result == null ){
                            refreshListView();
                        }
                    } catch (Exception e2) {
                        debug("requestCardLog:" + e2);
                    }
                    attendCardReadFlag = false;
                }

                @Override
                public void onFailed(String path) {
                    closeLoading();
                    debug("requestCardLog:" + path);
                    listview.setEnabled(true);
                    attendCardReadFlag = false;
                }
            };

            debug2(""+attendCardList_TEMP);
            // TEMP is refilled from scratch with the next slice.
            attendCardList_TEMP.clear();
            int c = attendCardReadCount;
            int c2 = attendCardReadCount + _count;
            for(int idx = c; idx < attendCardList.size(); idx++) {
                if( idx >= c2 ) break;
                JSONObject jsonobj = attendCardList.get(idx);
                debug2("read = " + idx + " /// "+jsonobj);
                attendCardList_TEMP.add(jsonobj);
            }

            ret = APP.apiBahamaGetAttendCardUpdateLog( attendCardList_TEMP, handler, false );
            if( !ret ) {
                closeLoading();
                listview.setEnabled(true);
                attendCardReadFlag = false;
            } else{
                attendCardReadCount = attendCardReadCount + _count;
                attendCardReadFlag = true;
            }
        }catch(Exception ee){
            closeLoading();
            listview.setEnabled(true);
            debug("requestCardLog error e=" + ee);
            attendCardReadFlag = false;
        }
        return ret;
    }

    // 教員ｶｰﾄﾞ⇒プレイヤーの遷移メソッド
    public boolean requestCardAndStartPlayer( JSONObject json ){
        // Fetches the full card for the entry's cardId. If the first returned card passes
        // AdminCloseCardPlayerDataValidation2, it takes over the list entry's attend_number and
        // cardId, replaces SharedData.mAttendEntity and the player opens. Otherwise the activity's
        // admin error dialog appears. The loader closes on every reply.
        Log.d("", "requestCardAndStartPlayer");
        boolean ret = false;
        try{
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        JSONObject json = new JSONObject(path);
                        String result = APP.jsonStatusCheck( json );
                        if( result == null && json.has("card") && !json.isNull("card")) {
                            JSONArray array = json.getJSONArray("card");
                            if ( array != null && array.length() > 0) {
                                JSONObject card = array.getJSONObject(0);
                                debug("requestCardAndStartPlayer");
                                debug(card.toString(4));
                                boolean error = !APP.AdminCloseCardPlayerDataValidation2(card);
                                if (!error) {
                                    String attend_number = ResponUtil.getJsonStringByName( SharedData.mAttendEntity, "attend_number" );
                                    String cardId = ResponUtil.getJsonStringByName( SharedData.mAttendEntity, "cardId" );
                                    card.put("attend_number", attend_number);
                                    card.put("cardId", cardId);
                                    SharedData.mAttendEntity = card;
                                    openAdminPlayer();
                                } else {
                                    TAB.adminErrorDialog();
                                }
                            }
                        }
                    } catch (Exception e2) {
                        debug("requestCardAndStartPlayer:" + e2);
                    }
                    closeLoading();
                }

                @Override
                public void onFailed(String path) {
                    closeLoading();
                    debug("requestCardAndStartPlayer:" + path);
                }
            };
            // The list entry's cardId, set when the closed-card page was processed, selects the
            // card.
            String cardId = getJsonStringByName( json, "cardId");
            ret = APP.apiBahamaGetAttendCardByCardId( cardId, handler);
        }catch(Exception e){
            debug("requestCard error e=" + e );
        }
        return ret;
    }

    /**
     * Rebuilds or extends the adapter for the current mode from the data the requests left behind,
     * then redraws. FIRST appends TEMP with date headings, SECOND lists courseList, and THIRD
     * appends TEMP merged with closed-card fields. Errors are only logged.
     */
    private void refreshListView(){
        try {
            debug2("refreshListView");
            String lasttime = "";
            if (mode == VIEW_MODE_FIRST) {
                // A mode change starts the list over; otherwise the last heading date carries
                // over, so a new page that continues the same day adds no heading.
                if( refreshListViewMode != mode ) {
                    adp.clear();
                    lasttime = "";
                    refreshListView_lastDate = "";
                }else
                    lasttime = refreshListView_lastDate;
                refreshListViewMode = mode;
                if( courseHeaderView != null ) {
                    listview.removeHeaderView(courseHeaderView );
                    courseHeaderView = null;
                }
                for (int i = 0; i < attendCardList_TEMP.size(); i++) {
                    JSONObject jdata = attendCardList_TEMP.get(i);
                    // A heading is inserted whenever the startAccept date changes: dates D1, D1,
                    // D2 give heading D1, card, card, heading D2, card.
                    String time = ResponUtil.getDateStringByName( jdata, "startAccept", getText(R.string.today_date_format).toString() );
                    if( time != null &&  !lasttime.equals(time)){
                        // 日付の見出し
                        adp.add( new AdminCardItem(jdata, true) );
                        lasttime = time;
                    }
                    refreshListView_lastDate = lasttime;
                    adp.add( new AdminCardItem(jdata, false) );

                    // In mode FIRST, attendCardList is built here, so it only holds cards that
                    // were rendered.
                    attendCardList.add( jdata);
                }
                // TEMP is emptied once rendered.
                attendCardList_TEMP.clear();
            }else if (mode == VIEW_MODE_SECOND) {
                // The course list is always rebuilt in full.
                adp.clear();
                refreshListViewMode = mode;
                if( courseHeaderView != null ) {
                    listview.removeHeaderView(courseHeaderView);
                    courseHeaderView = null;
                }

                for (int i = 0; i < courseList.size(); i++) {
                    JSONObject course = courseList.get(i);
                    adp.add( new AdminCardItem(course,R.layout.admin_course_item,false) );

                }
            }else if (mode == VIEW_MODE_THIRD) {
                if( refreshListViewMode != mode ) adp.clear();
                refreshListViewMode = mode;
                debug2("***************************************** refreshListView" + attendCardList_TEMP.size() );
                // Closed-card fields from the list reply are copied onto the entry returned after
                // the log request, matched by attend_number.
                if( attendCardList_TEMP.size() > 0) {
                    for (int i = 0; i < attendCardList_TEMP.size(); i++) {
                        JSONObject jdata = attendCardList_TEMP.get(i);
                        String cardno = getJsonStringByName( jdata, "attend_number");
                        if( closedCardMap.containsKey( cardno ) ){
                            JSONObject json = closedCardMap.get(cardno);
                            jdata.put("memo", getJsonStringByName( json, "memo"));
                            jdata.put("scheduled", getJsonStringByName( json, "scheduled"));
                            jdata.put("submitcount", getJsonStringByName( json, "submitcount"));
                            jdata.put("datebegin", getJsonStringByName( json, "datebegin"));
                            jdata.put("dateend", getJsonStringByName( json, "dateend"));
                        }
                        adp.add( new AdminCardItem(jdata, R.layout.admin_closed_card_item, false) );

                        // The merged entry replaces the original in attendCardList at the same
                        // index, so later sheet and player actions use it.
                        for (int ii = 0; ii < attendCardList.size(); ii++) {
                            JSONObject basejdata = attendCardList.get(ii);
                            String basecardno = getJsonStringByName( basejdata, "attend_number");
                            if( cardno.equals(basecardno) ){
                                attendCardList.remove(ii);
                                attendCardList.add(ii,jdata);
                                break;
                            }
                        }
                    }
                }
            }else{
                // Any other mode clears the list and forces the next call to rebuild.
                adp.clear();
                refreshListViewMode = -1;
            }
            adp.notifyDataSetChanged();
            // 画面更新
            listview.post(new Runnable() {
                public void run() {
                    listview.invalidate();
                }
            });
        } catch (Exception e) {
            debug("refreshListView listview set error e=" + e);
        }
    }

    //#################################
    // AdminFragment Function
    //#################################
    public void sendTrialOld(){
    }

    /**
     * Starts a trial run of SharedData.mAttendEntity by sending its number and cardId to the ready
     * request; a good reply goes to attentRequestOk. A closed card (status closed, or a message
     * containing both already and closed) gets the closed message. Any other error gets the id
     * error dialog.
     */
    public void sendTrial() {
        String cardId = "";
        try {

            // センシングカードかどうか判別
            int typeNo = ResponUtil.getCardTypeNumber( getJsonStringByName( SharedData.mAttendEntity, "attend_number" ) );
            if( typeNo==1 || typeNo==7 ){
                // ぼかし効果を表示する
                APP.applyBlur(TAB, rootView, TAB.getBottomActionBarView());
            }

            String attend_number = getJsonStringByName( SharedData.mAttendEntity, "attend_number" );
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        JSONObject json = new JSONObject(path);
                        String result = APP.jsonStatusCheck( json );

                        if( result != null ) {
                            if( (json.has("status") && json.getString("status").equals("closed")) || (result.indexOf("already")!=-1&&result.indexOf("closed")!=-1) ){
                                showDialog( TAB, null
                                        ,  getText(R.string.s_error).toString()
                                        ,  getText(R.string.dialog_btn_ok).toString()
                                        ,  null
                                        ,  ASDIALOGREQ_NULL
                                );
                            }else {
                                showDialog( TAB, getText(R.string.a_iderror_title).toString(), getText(R.string.a_iderror).toString(),
                                        getText(R.string.a_iderror_ok).toString(),
                                        null,
                                        ASDIALOGREQ_NULL
                                );
                            }
                        } else {
                            attentRequestOk(json, SharedData.mAttendEntity);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailed(String path) {
                    showDialog( TAB, null
                            ,  getText(R.string.dialog_msg_admin_prepared_networkerror).toString()   //エラーメッセージ
                            ,  getText(R.string.dialog_btn_ok).toString()
                            ,  null
                            ,  ASDIALOGREQ_NULL
                    );
                }
            };
            Log.d("", ""+SharedData.mAttendEntity);
            try {
                cardId = getJsonStringByName( SharedData.mAttendEntity, "cardId" );
            }catch(Exception eee){
            }
            if (!APP.apiBahamaAttendReady( attend_number, cardId, handler ) ) {
                showDialog( TAB, null
                        ,  getText(R.string.dialog_msg_admin_prepared_networkerror).toString()   //エラーメッセージ
                        , getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL
                );
            }
        } catch (Exception e) {
            showDialog( TAB, null
                    ,  getText(R.string.dialog_msg_admin_prepared_networkerror).toString()   //エラーメッセージ
                    , getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL
            );
        }
    }

    /**
     * Merges the ready reply into the card entity and saves it as a local draft attend log. If the
     * log store already holds this number and cardId, onConfirm asks the user instead and nothing
     * is saved. The row id becomes idx, the course is saved, and AttendEntityActivity opens with
     * fid 0.
     */
    public void attentRequestOk( JSONObject _json, JSONObject _mAttendEntity){
        try {
            // The reply gets the card number; the entity gets the token, plus trial 1 when the
            // account role is teacher.
            _json.put("attend_number", getJsonStringByName( _mAttendEntity, "attend_number"));
            _mAttendEntity.put("authenticity_token", getJsonStringByName( _json, "authenticity_token"));
            if(ResponUtil.checkAccountRoleTeacher(_json)){
                _json.put("trial","1");
                _mAttendEntity.put("trial","1");
            }
            // From here on cardId is the one in the reply, which the duplicate check below uses.
            _mAttendEntity.put("cardId", getJsonStringByName( _json, "cardId"));

            // CourseCode
            if (!_json.has("course") || _json.isNull("course")) {
            } else {
                JSONObject course = _json.getJSONObject("course");
                _mAttendEntity.put("course", course);
            }
            // questions
            if (!_json.has("questions") || _json.isNull("questions")) {
            } else {
                JSONObject course = _json.getJSONObject("questions");
                _mAttendEntity.put("questions", course);
            }

            // The entity is saved with the draft attend status.
            _mAttendEntity.put("attend_status", ResponUtil.ATTEND_STATE.P_draft.getStatusCode());
            String attend_number = _mAttendEntity.getString("attend_number");
            String cardId = _mAttendEntity.getString("cardId");

            // A local log for the same number and card already exists; the confirm dialog offers a
            // check button, which onMyDialog2Succeeded handles.
            int count = APP.dbmGetAttendLogCount(attend_number, cardId );
            if (count > 0) {
                onConfirm(null, getText(R.string.a_samecard).toString());
                return;
            }

            // When mTrialmanaba is 1, the time and location are stored as zero; otherwise the
            // current time and GPS values are used.
            if( SharedData.mTrialmanaba != null && SharedData.mTrialmanaba.equals("1")){
                _mAttendEntity.put("entered", Long.toString(0));
                _mAttendEntity.put("latitude", Double.toString(0));
                _mAttendEntity.put("longitude", Double.toString(0));
                _mAttendEntity.put("gpstime", Long.toString(0));
            } else {
                _mAttendEntity.put("entered", Long.toString(ResponUtil.currentTimeSec()));
                _mAttendEntity.put("latitude", Double.toString(SharedData.mGpsLatitude));
                _mAttendEntity.put("longitude", Double.toString(SharedData.mGpsLongitude));
                _mAttendEntity.put("gpstime", Long.toString(SharedData.mGpsTime));
            }

            // Missing log values default to empty strings, so both keys are always present when
            // the row is inserted.
            String log_protectlevel = "";
            String log_color1 = "";
            try {
                if (_mAttendEntity.has("log")) {
                    JSONObject course = _mAttendEntity.getJSONObject("log");
                    if (course != null) {
                        if( course.has("protectlevel") && getJsonStringByName( course, "protectlevel") != null && !course.isNull("protectlevel") ) log_protectlevel = getJsonStringByName( course, "protectlevel");
                        if( course.has("color1")       && getJsonStringByName( course, "color1") != null       && !course.isNull("color1") ) log_color1       = getJsonStringByName( course, "color1");
                    }
                }
                _mAttendEntity.put("log_protectlevel",log_protectlevel);
                _mAttendEntity.put("log_color1",log_color1);
            } catch(Exception e){
            }

            // The insert's row id is stored as idx on the entity.
            long id = APP.dbmInsertAttendLog(_mAttendEntity);
            _mAttendEntity.put("idx", Long.toString(id));

            APP.dbmInsertAttendCourse(_mAttendEntity);
            SharedData.mAttendEntity = _mAttendEntity;
            Log.d("", "base = "+SharedData.mAttendEntity);
            Intent intent = new Intent(getActivity(), AttendEntityActivity.class);
            intent.putExtra("fid", 0);
            getActivity().startActivity(intent);
        } catch( Exception e){
            debug("preparedRequestOk:" + e );
        }
    }

    /**
     * Cancel/check dialog; the check button is the negative one, and onMyDialog2Succeeded switches
     * the activity to tab 2 for it.
     */
    public void onConfirm(String title, String message) {
        if (mDialog != null)
            mDialog.dismiss();
        // Show the Alert Dialog box
        showDialog( getActivity(), title
        		,  message
        		,  getText(R.string.dialog_btn_cancel).toString()
        		,  getText(R.string.dialog_btn_check).toString()
        		,  ASDIALOGREQ_ADMIN_CARD_CONFIRM
        );
    }

    /**
     * Clicker path: fetches the course list and sends requestTrialCard for the first course's oid.
     * Errors release tapFlag and the tap lock so the card button works again.
     */
    public boolean requestTrialCourse(){
        boolean ret = false;
        try{
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        JSONObject json = new JSONObject(path);
                        debug(json.toString(4)); // 整形して出力
                        String result = APP.jsonStatusCheck( json );
                        if( result == null ){
                            if (json.has("course") && !json.isNull("course")) {
                                JSONArray array = json.getJSONArray("course");
                                if (array != null && array.length() > 0) {
                                    JSONObject course = array.getJSONObject(0);
                                    if ( course != null && getJsonStringByName(course, "oid" ) != null ) {
                                        String oid = getJsonStringByName(course, "oid"); // course ID
                                        requestTrialCard(oid); // trial_newcardi 処理
                                    }
                                    return;
                                }
                            }

                        } else {
                            showDialog( TAB, null
                            		,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                            		,  getText(R.string.dialog_btn_ok).toString()
                            		,  null
                            		,  ASDIALOGREQ_NULL
                            );
                            tapTime = System.currentTimeMillis() + 1000;
                            tapFlag = false;
                        }
                    } catch (Exception e2) {
                        debug("requestTrialCourse:" + e2);
                        showDialog( TAB, null
                        		,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                        		,  getText(R.string.dialog_btn_ok).toString()
                        		,  null
                        		,  ASDIALOGREQ_NULL
                        );
                        tapTime = System.currentTimeMillis() + 1000;
                        tapFlag = false;
                    }
                    closeLoading();
                }

                @Override
                public void onFailed(String path) {
                    debug("requestTrialCourse:" + path);
                    closeLoading();
                    showDialog( TAB, null
                    		,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                    		,  getText(R.string.dialog_btn_ok).toString()
                    		,  null
                    		,  ASDIALOGREQ_NULL
                    );
                    tapTime = System.currentTimeMillis() + 1000;
                    tapFlag = false;
                }
            };
            ret = APP.apiGetCourseList( handler );
            if(!ret){
                closeLoading();
                showDialog( TAB, null
                		,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                		,  getText(R.string.dialog_btn_ok).toString()
                		,  null
                		,  ASDIALOGREQ_NULL
                );
                tapTime = System.currentTimeMillis() + 1000;
                tapFlag = false;
            }
        }catch(Exception e){
            debug("requestTrialCourse error e=" + e );
            closeLoading();
            showDialog( TAB, null
            		,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
            		,  getText(R.string.dialog_btn_ok).toString()
            		,  null
            		,  ASDIALOGREQ_NULL
            );
            tapTime = System.currentTimeMillis() + 1000;
            tapFlag = false;
        }
        return ret;
    }

    /**
     * Creates a clicker card in course oid and releases the locks as soon as a reply arrives. A
     * limit status and other errors each get their own dialog. On success the list returns to the
     * first segment and reloads, then a confirmation dialog shows.
     */
    public boolean requestTrialCard(String oid){
        boolean ret = false;
        try{
            HttpHandler handler = new HttpHandler() {

                public void onCompleted(String path) {
                    try {
                        tapTime = System.currentTimeMillis() + 1000;
                        tapFlag = false;
                        JSONObject json = new JSONObject(path);
                        debug(json.toString(4));
                        String result = APP.jsonStatusCheck(json);
                        if( result != null ) {
                            String status = getJsonStringByName(json,"status");
                            if( status!=null && status.equals("limit") ){
                                showDialog( TAB, getText(R.string.dialog_msg_trial_newcardi_limit_title).toString()
                                		,  getText(R.string.dialog_msg_trial_newcardi_limit).toString()
                                		,  getText(R.string.dialog_btn_ok).toString()
                                		,  null
                                		,  ASDIALOGREQ_NULL
                                );
                            }else {
                                showDialog( TAB, getText(R.string.dialog_msg_trial_newcardi_error_title).toString()
                                		,  getText(R.string.dialog_msg_trial_newcardi_error).toString()
                                		,  getText(R.string.dialog_btn_ok).toString()
                                		,  null
                                		,  ASDIALOGREQ_NULL
                                );
                            }
                        } else {
                            // カードリスト画面へ戻して再読み込み
                            RadioGroup btnSegmentView = (RadioGroup) rootView.findViewById(R.id.btnSegment);
                            if ( btnSegmentView.getChildCount() > 0) {
                                RadioButton ToggleButton = (RadioButton) btnSegmentView.getChildAt(0);
                                // setChecked(true) on an already checked button fires no change
                                // event, so in that case the list is reloaded directly; otherwise
                                // checking the button lets ToggleListener do the reload.
                                if( ToggleButton.isChecked() == true ) {
                                    mode = VIEW_MODE_FIRST;
                                    requestAttendList(false);
                                } else {
                                    ToggleButton.setChecked(true);
                                }
                            }
                            showDialog( TAB, getText(R.string.trial_newcardi_confirm_title).toString()
                            		,  getText(R.string.trial_newcardi_confirm).toString()
                            		,  getText(R.string.dialog_btn_ok).toString()
                            		,  null
                            		,  ASDIALOGREQ_NULL
                            );
                        }
                    } catch (Exception e) {
                        debug("requestTrialCard:" + e);
                        showDialog( TAB, null
                        		,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                        		,  getText(R.string.dialog_btn_ok).toString()
                        		,  null
                        		,  ASDIALOGREQ_NULL
                        );
                        tapTime = System.currentTimeMillis() + 1000;
                        tapFlag = false;
                    }
                    closeLoading();
                }

                public void onFailed(String path) {
                    debug("requestTrialCard:" + path);
                    closeLoading();
                    showDialog( TAB, null
                    		,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                    		,  getText(R.string.dialog_btn_ok).toString()
                    		,  null
                    		,  ASDIALOGREQ_NULL
                    );
                    tapTime = System.currentTimeMillis() + 1000;
                    tapFlag = false;
                }
            };
            ret = APP.apiNewCardi( oid, handler );
            if(!ret){
                closeLoading();
                showDialog( TAB, null
                		,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                		,  getText(R.string.dialog_btn_ok).toString()
                		,  null
                		,  ASDIALOGREQ_NULL
                );
                tapTime = System.currentTimeMillis() + 1000;
                tapFlag = false;
            }
        }catch(Exception e){
            debug("requestTrialCard error e=" + e );
            closeLoading();
            showDialog( TAB, null
            		,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
            		,  getText(R.string.dialog_btn_ok).toString()
            		,  null
            		,  ASDIALOGREQ_NULL
            );
            tapTime = System.currentTimeMillis() + 1000;
            tapFlag = false;
        }
        return ret;
    }

    /**
     * Opens PlayerActivity with the AdminPlayer flag; callers set SharedData.mAttendEntity first,
     * and launch errors are ignored.
     */
    public void openAdminPlayer( ) {
        try{
            Intent intent = new Intent(TAB, PlayerActivity.class);
            intent.putExtra("AdminPlayer", true);
            TAB.startActivity(intent);
        }catch(Exception ee){
        }
    }

    // startAccept の降順に並べる
    private void sortList( ArrayList<JSONObject> _list ) {
        // Sorts newest startAccept first: with c1 at 100 and c2 at 200, compare returns 1, so the
        // second object moves ahead. A read error makes the pair compare as equal.
        Collections.sort(_list, new Comparator<Object>(){
            @Override
            public int compare(Object obj1 , Object obj2){
                JSONObject json1 = (JSONObject)obj1;
                JSONObject json2 = (JSONObject)obj2;
                try{
                    long c1 = ResponUtil.getJsonLongByName( json1, "startAccept" );
                    long c2 = ResponUtil.getJsonLongByName( json2, "startAccept" );
                    if( c2 > c1 ) return 1;
                    if( c2 < c1 ) return -1;
                }catch(Exception ee){
                    debug("sortList error e=" + ee );
                }
                return 0;
            }
        } );
    }

    /* ************************************************************************
     * デバッグ関数
     * ************************************************************************/
    private static void debug(String msg) {
        // Both loggers write under one tag and only when SharedData.DEBUG is set.
        if (SharedData.DEBUG) {
            Log.d("Respon AdminFragment", msg);
        }
    }

    private static void debug2(String msg) {
        if (SharedData.DEBUG) {
            Log.d("Respon AdminFragment", msg);
        }
    }

    /* ************************************************************************
     * スクロール関連 (BounceListView から呼ばれる)
     * ************************************************************************/
    public void getOnScrollChanged(int deny1,int deny2,int deny3,int deny4){
    }

    public void getOverScrollBy(int deny1,int deny2,int deny3,int deny4,int deny5,int deny6,int deny7,int deny8,boolean deny9){
    }

    /**
     * Called by BounceListView with scroll x, scroll y and the two clamp flags; only scroll y
     * matters. A positive value means the bottom was overscrolled and loads the next page. A value
     * below -200 is a pull at the top that must be held to reload.
     */
    public void getOverScrolled(int deny1,int deny2,boolean deny3,boolean deny4){
        debug2("scrollX:"+deny1+" scrollY:"+deny2+" clampedX:"+deny3+" clampedY:"+deny4);
        if(mode == VIEW_MODE_FIRST){
            // Next page of the teacher's cards, at most once a second; the loader is shown only
            // when a page was actually requested.
            if(deny2>0){
                // 下端: 続きを読み込む
                if(readTime < System.currentTimeMillis()) {
                    readTime = System.currentTimeMillis() + 1000;
                    if( requestCardList_Read(10) ){
                        openLoading();
                    }
                }
            } else if(deny2<-200){
                // 上端を引っ張り続けると再読み込み
                if( readTimeWait+100 > System.currentTimeMillis() ){
                    // Events less than 100 ms apart count as one continuous pull. A gap starts a
                    // new pull, moving readTimeStart to now unless it is still in the future.
                    readTimeWait = System.currentTimeMillis();
                }else{
                    long aa = System.currentTimeMillis();
                    readTimeWait = aa;
                    if( readTimeStart < aa ) readTimeStart = aa;
                }
                // Reloads after 500 ms of continuous pull: a pull starting at time T reloads at
                // about T+501, and readTimeStart then moves to T+5000. Another reload needs that
                // pull held until T+5500, or a new pull begun after T+5000 and held for 500 ms.
                if(    readTimeWait > readTimeStart+500
                        && readTime < System.currentTimeMillis()
                ) {
                    readTimeStart = readTimeStart+5000;
                    readTime = System.currentTimeMillis() + 1000;
                    // -1 makes refreshListView clear the rows when the new data arrives.
                    refreshListViewMode = -1;
                    requestAttendList(true);
                }
            }
        }else if(mode == VIEW_MODE_THIRD){
            if(deny2>0){
                if(readTime < System.currentTimeMillis()) {
                    readTime = System.currentTimeMillis() + 1000;
                    // Loads older closed cards of the same course.
                    if( requestClosedCardList_Min( 10 ) ){
                        openLoading();
                    }
                }
            } else if(deny2<-200){
                // 上端を引っ張り続けると再読み込み
                if( readTimeWait+100 > System.currentTimeMillis() ){
                    readTimeWait = System.currentTimeMillis();
                }else{
                    long aa = System.currentTimeMillis();
                    readTimeWait = aa;
                    if( readTimeStart < aa ) readTimeStart = aa;
                }
                if(     readTimeWait > readTimeStart+500
                        && readTime < System.currentTimeMillis()
                ) {
                    readTimeStart = readTimeStart+5000;
                    readTime = System.currentTimeMillis() + 1000;
                    refreshListViewMode = -1;
                    // Reloads only when a course with an oid is selected.
                    if( ResponUtil.getJsonStringByName( courseJsonData, "oid" ) != null ) {
                        requestClosedCardList_Max(courseJsonData, true );
                    }
                }
            }
        }
    }

    /**
     * Limits by box: 0 uses LEN1, boxes 1 and 10 use LEN2, and the choices in boxes 2 to 9 use
     * LEN3.
     */
    final static int    MAX_INPUT_STRING_LEN1 = 250;     // 250文字までOK
    final static int    MAX_INPUT_STRING_LEN2 = 500;     // 500文字までOK
    final static int    MAX_INPUT_STRING_LEN3 = 100;     // 100文字までOK
    /**
     * Binds box boxid to SharedData.mEditTextStr. Saved text is restored before the watcher is
     * added, so restoring does not run checkPreviewStat before every error label exists. Each edit
     * stores the text without line breaks and rechecks the form; only the stored copy loses the
     * breaks. Losing focus hides the keyboard.
     */
    void setCreateTextEvent( final int boxid, final EditText input, final TextView error ){
        if(!SharedData.mEditTextStr[boxid].equals(""))
            input.setText(SharedData.mEditTextStr[boxid]);
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 改行を除いて保存
                SharedData.mEditTextStr[boxid] = s.toString();
                SharedData.mEditTextStr[boxid] = SharedData.mEditTextStr[boxid].replaceAll("\n","");
                SharedData.mEditTextStr[boxid] = SharedData.mEditTextStr[boxid].replaceAll("\r","");
                checkPreviewStat();
            }
        });

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean focus) {
                if(!focus) { // lost focus
                    try {
                        InputMethodManager inputMethodManager = (InputMethodManager) APP.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    } catch (Exception ee) {
                    }
                }
            }
        });

    }
    /**
     * Error labels for boxes 0 to 10, filled by the create screen; checkPreviewStat writes to each
     * of them, so it must only run once all eleven are set.
     */
    TextView ErrorTextList[] = new TextView [16];
    /**
     * Checks boxes 0 to 10, shows a count or mark in each error label, and enables the preview
     * button only when the texts can form a card; returns the same verdict. No box may be too long
     * and no choice repeated. With text in box 10, either no title and no choices or a title and
     * at least two choices; without it, a title and at least two choices.
     */
    public boolean checkPreviewStat(){
        boolean ret = true;
        // check
        for(int ii=0;ii<11;ii++){
            int max = 0;
            boolean errorF = false;
            if( ii==0 )
                max = MAX_INPUT_STRING_LEN1;
            else if( ii==1 || ii==10 )
                max = MAX_INPUT_STRING_LEN2;
            else
                max = MAX_INPUT_STRING_LEN3;

            int charSize = SharedData.mEditTextStr[ii].length();
            // Empty boxes are never duplicates, so two blank choices are fine.
            if(SharedData.mEditTextStr[ii].equals("")){
                // 空のとき
            } else {
                // A choice equal to any other choice is marked, and the other is marked on its own
                // pass: Yes in boxes 2 and 4 marks both.
                if (ii >= 2 && ii <= 9) {
                    for (int jj = 2; jj < 10; jj++) {
                        if (ii != jj) {
                            if (SharedData.mEditTextStr[ii].equals(SharedData.mEditTextStr[jj])) {
                                errorF = true;
                            }
                        }
                    }
                }
            }

            if( errorF ) {
                editTextStat[ii] = 2;   // 重複してる
                // * marks a repeated choice.
                ErrorTextList[ii].setText("*");
                ErrorTextList[ii].setVisibility(View.VISIBLE);
            } else {
                if (max < charSize) {
                    editTextStat[ii] = 2; // 文字制限オーバー
                    // The label shows how many characters to remove; a 105-character choice shows
                    // 5.
                    ErrorTextList[ii].setText("" + (charSize - max));
                    ErrorTextList[ii].setVisibility(View.VISIBLE);
                } else {
                    // A usable box keeps its label visible but empty.
                    ErrorTextList[ii].setVisibility(View.VISIBLE);
                    ErrorTextList[ii].setText("");
                    if (charSize == 0) {
                        editTextStat[ii] = 0; // 空 (まだ使用されない)
                    } else {
                        editTextStat[ii] = 1; // 反映可能
                    }
                }
            }
        }

        // Slots 11 to 15 stay 0 from setup, so only boxes 0 to 10 can fail here.
        for(int ii=0;ii<16;ii++){
            if(editTextStat[ii] == 2) {
                // フォーマットオーバーがある
                ret = false;
                break;
            }
        }
        int nLength = 0;
        for(int ii=2;ii<10;ii++) {
            if (editTextStat[ii] == 1) nLength++;
        }

        // With box 10 filled, an empty title and no choices pass as free text. Adding one choice
        // fails; adding a second choice and a title passes again.
        if( editTextStat[10] == 1 ) {
            if(nLength>0){
                if( nLength < 2 ){
                    ret = false;
                }
                if( editTextStat[1] != 1 ) ret = false;
            }else {
                if (editTextStat[1] != 0) ret = false; // 未使用が必要
            }
        } else {
            // Without box 10, a choice question is required.
            if( editTextStat[1] != 1 ) {
                ret = false;
            } else{
                // テキスト1を使用 選択肢は2つ以上
                if(nLength<2) ret = false;
            }
        }

        if( ret ) {
            // The button's look only changes when its state flips.
            if(!btnPreview.isEnabled()){
                btnPreview.setEnabled(true);   // ボタン押下可能にする
                btnPreview.setBackgroundResource(R.drawable.default_button_bg2);
            }
        }else{
            if(btnPreview.isEnabled()) {
                btnPreview.setEnabled(false);   // ボタン押下不可能にする
                btnPreview.setBackgroundResource( R.drawable.default_button_bg2_off );
            }
        }
        return ret;
    }

    //##############################################
    // 質問カード送信
    //##############################################
    public boolean requestTrialCourseT3(){
        // Question-card path from the preview's send button: fetches the course list and posts the
        // card to the first course's oid through requestTrialCardT3. Errors release the tap locks.
        boolean ret = false;
        try{
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        JSONObject json = new JSONObject(path);
                        debug(json.toString(4)); // 整形して出力
                        String result = APP.jsonStatusCheck( json );
                        if( result == null ){
                            if (json.has("course") && !json.isNull("course")) {
                                JSONArray array = json.getJSONArray("course");
                                if (array != null && array.length() > 0) {
                                    JSONObject course = array.getJSONObject(0);
                                    if ( course != null && getJsonStringByName(course, "oid" ) != null ) {
                                        String oid = getJsonStringByName(course, "oid"); // course ID
                                        requestTrialCardT3(oid);
                                    }
                                    return;
                                }
                            }

                        } else {
                            showDialog( TAB, null
                                    ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                                    ,  getText(R.string.dialog_btn_ok).toString()
                                    ,  null
                                    ,  ASDIALOGREQ_NULL
                            );
                            tapTime = System.currentTimeMillis() + 1000;
                            tapFlag = false;
                        }
                    } catch (Exception e2) {
                        debug("requestTrialCourse:" + e2);
                        showDialog( TAB, null
                                ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                                ,  getText(R.string.dialog_btn_ok).toString()
                                ,  null
                                ,  ASDIALOGREQ_NULL
                        );
                        tapTime = System.currentTimeMillis() + 1000;
                        tapFlag = false;
                    }
                    closeLoading();
                }

                @Override
                public void onFailed(String path) {
                    debug("requestTrialCourse:" + path);
                    closeLoading();
                    showDialog( TAB, null
                            ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                            ,  getText(R.string.dialog_btn_ok).toString()
                            ,  null
                            ,  ASDIALOGREQ_NULL
                    );
                    tapTime = System.currentTimeMillis() + 1000;
                    tapFlag = false;
                }
            };
            ret = APP.apiGetCourseList( handler );
            if(!ret){
                closeLoading();
                showDialog( TAB, null
                        ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                        ,  getText(R.string.dialog_btn_ok).toString()
                        ,  null
                        ,  ASDIALOGREQ_NULL
                );
                tapTime = System.currentTimeMillis() + 1000;
                tapFlag = false;
            }
        }catch(Exception e){
            debug("requestTrialCourse error e=" + e );
            closeLoading();
            showDialog( TAB, null
                    ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                    ,  getText(R.string.dialog_btn_ok).toString()
                    ,  null
                    ,  ASDIALOGREQ_NULL
            );
            tapTime = System.currentTimeMillis() + 1000;
            tapFlag = false;
        }
        return ret;
    }

    /**
     * Posts the question card built from SharedData.mEditTextStr to course oid. A limit status and
     * other errors get their own dialogs. Success shows a dialog with request
     * ASDIALOGREQ_ADMIN_CREATE_CARD_SEND, whose OK returns to the list screen.
     */
    public boolean requestTrialCardT3(String oid){
        boolean ret = false;
        try{
            HttpHandler handler = new HttpHandler() {

                public void onCompleted(String path) {
                    try {
                        tapTime = System.currentTimeMillis() + 1000;
                        tapFlag = false;
                        JSONObject json = new JSONObject(path);
                        debug(json.toString(4));
                        Log.d("", "****************** "+json);
                        String result = APP.jsonStatusCheck(json);
                        if( result != null ) {
                            String status = getJsonStringByName(json,"status");
                            if( status!=null && status.equals("limit") ){
                                showDialog( TAB, getText(R.string.admin_question_create_error_message1).toString()
                                        ,  getText( R.string.admin_question_create_error_message2).toString()
                                        ,  getText(R.string.dialog_btn_ok).toString()
                                        ,  null
                                        ,  ASDIALOGREQ_NULL
                                );
                            }else {
                                showDialog( TAB, getText(R.string.dialog_msg_trial_newcardi_error_title).toString()
                                        ,  getText(R.string.dialog_msg_trial_newcardi_error).toString()
                                        ,  getText(R.string.dialog_btn_ok).toString()
                                        ,  null
                                        ,  ASDIALOGREQ_NULL
                                );
                            }
                        } else {
                            showDialog( TAB, getText(R.string.trial_newcardi_confirm_title_T3).toString()
                                    ,  getText(R.string.trial_newcardi_confirm).toString()
                                    ,  getText(R.string.dialog_btn_ok).toString()
                                    ,  null
                                    ,  ASDIALOGREQ_ADMIN_CREATE_CARD_SEND
                            );
                        }
                    } catch (Exception e) {
                        debug("requestTrialCard:" + e);
                        showDialog( TAB, null
                                ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                                ,  getText(R.string.dialog_btn_ok).toString()
                                ,  null
                                ,  ASDIALOGREQ_NULL
                        );
                        tapTime = System.currentTimeMillis() + 1000;
                        tapFlag = false;
                    }
                    closeLoading();
                }

                public void onFailed(String path) {
                    debug("requestTrialCard:" + path);
                    closeLoading();
                    showDialog( TAB, null
                            ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                            ,  getText(R.string.dialog_btn_ok).toString()
                            ,  null
                            ,  ASDIALOGREQ_NULL
                    );
                    tapTime = System.currentTimeMillis() + 1000;
                    tapFlag = false;
                }
            };
            List<NameValuePair2> list = new ArrayList<NameValuePair2>();
            {   // POSTするカードデータ
                // lang, the card memo from box 0 and type 3 are always sent.
                list.add(new NameValuePair2("lang", SharedData.mLang ));                   // 言語ヘッダ
                list.add(new NameValuePair2("csmemo",  SharedData.mEditTextStr[0]));       // カードメモ
                list.add(new NameValuePair2("type",    "3" ));                             // パターン
                int nLength2 = 0;
                String Selectiontxt = "";
                // Filled choices are joined in box order with line breaks; boxes 2 and 3 holding A
                // and B give A, a newline, then B.
                for(int ii=2;ii<10;ii++){
                    if(!SharedData.mEditTextStr[ii].equals("")){
                        if(nLength2>0) Selectiontxt += "\n";
                        Selectiontxt += SharedData.mEditTextStr[ii];
                        nLength2++;
                    }
                }
                // Same rule as the preview: a title and two or more choices make a selectone
                // question 1, with box 10 as an optional freewrite question 2. Otherwise box 10
                // alone is sent as freewrite question 1.
                if( !SharedData.mEditTextStr[1].equals("") && nLength2 >= 2 ) { // 選択肢
                    list.add(new NameValuePair2("SurveyIndex1",    "1" ));                                      // インデックス
                    list.add(new NameValuePair2("SurveyTitle1",    "" + SharedData.mEditTextStr[1]) );          // タイトル
                    list.add(new NameValuePair2("SurveyType1",     "selectone" ));                              // タイプ
                    list.add(new NameValuePair2("SurveyLabels1",   "" + Selectiontxt) );                        // ラベル

                    if (! SharedData.mEditTextStr[10].equals("") ) {   // 質問(2)
                        list.add(new NameValuePair2("SurveyIndex2",    "2" ));                               // インデックス
                        list.add(new NameValuePair2("SurveyTitle2",    "" + SharedData.mEditTextStr[10]));   // タイトル
                        list.add(new NameValuePair2("SurveyType2",     "freewrite") );                       // タイプ
                        list.add(new NameValuePair2("SurveyLabels2",   "") );                                // ラベル
                    }
                } else { // 自由記述のみ
                    list.add(new NameValuePair2("SurveyIndex1",    "1" ));   // インデックス
                    list.add(new NameValuePair2("SurveyTitle1",    "" + SharedData.mEditTextStr[10]));   // タイトル
                    list.add(new NameValuePair2("SurveyType1",     "freewrite") );   // タイプ
                    list.add(new NameValuePair2("SurveyLabels1",   "") );   // ラベル
                }
            }
            ret = APP.apiNewCardiT3( oid, list, handler );
            if(!ret){
                closeLoading();
                showDialog( TAB, null
                        ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                        ,  getText(R.string.dialog_btn_ok).toString()
                        ,  null
                        ,  ASDIALOGREQ_NULL
                );
                tapTime = System.currentTimeMillis() + 1000;
                tapFlag = false;
            }
        }catch(Exception e){
            debug("requestTrialCard error e=" + e );
            closeLoading();
            showDialog( TAB, null
                    ,  getText(R.string.dialog_msg_trial_newcardi_network_error).toString()
                    ,  getText(R.string.dialog_btn_ok).toString()
                    ,  null
                    ,  ASDIALOGREQ_NULL
            );
            tapTime = System.currentTimeMillis() + 1000;
            tapFlag = false;
        }
        return ret;
    }

    /**
     * Reached from the send confirmation; reopens the list screen.
     */
    public void dialogFunc_createCardSend(){
        try {
            TAB.openFragment(R.layout.fragment_admin);
        }catch(Exception ee){ }
    }

    //#################################
    // ダイアログ表示
    //#################################
    private boolean showDialog(Context context, String title, String text, String positive, String negative, ASDialigRequestNumber dialogNo) {
        // Builds an ASDialogFragment aimed at this fragment and tagged with the request's ordinal,
        // so onMyDialog2Succeeded can tell dialogs apart. A null negative label gives a one-button
        // dialog. Returns false only if building throws.
        boolean ret = false;
        try {
            if (negative == null)
                new ASDialogFragment.Builder(this).title(title).message(text).positive(positive).setup(dialogNo.ordinal());
            else
                new ASDialogFragment.Builder(this).title(title).message(text).positive(positive).negative(negative).setup(dialogNo.ordinal());
            ret = true;
        } catch (Exception eee) {
        }
        return ret;
    }
    //#################################
    // ダイアログ 結果メソッド
    //#################################
    @Override
    public void onMyDialog2Succeeded(int requestCode, int resultCode, Bundle bundle) {
        // Dispatches dialog results by request-code ordinal. Several dialogs put their confirming
        // action on the negative button, so check which button each branch acts on before changing
        // labels.
        if (requestCode == ASDialigRequestNumber.ASDIALOGREQ_NULL.ordinal()) {
        } else if (requestCode == ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CREATE_CARD_SEND.ordinal()) {
            // OK on the send confirmation returns to the list screen.
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                // ＜カード作成画面へ遷移＞
                dialogFunc_createCardSend();
            }
        } else if (requestCode == ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CREATE_CARD_CANCEL.ordinal()) {
            // Debounced like the buttons, so a double answer cannot open the list twice.
            if(System.currentTimeMillis()<tapTime)return;
            tapTime = System.currentTimeMillis() + 1000;
            // OK leaves the form for the list screen; the typed text stays in
            // SharedData.mEditTextStr until a new question card is started.
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                // ＜選択画面へ移動＞
                TAB.openFragment(R.layout.fragment_admin);
            } else if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                // ＜終了＞
            }
        } else if (requestCode == ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CREATE_CARD_TYPE_SELECT.ordinal()) {
            // In the card-type dialog, the negative button is the question card and the positive
            // the clicker card. The question path clears all 16 saved boxes before checking the
            // card limit.
            if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                // ＜質問カード＞ 入力内容をクリア
                {
                    for (int ii = 0; ii < 16; ii++) {
                        SharedData.mEditTextStr[ii] = "";
                    }
                }
                requestTrialCourseT3_Check();
            } else if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                // ＜クリッカー＞
                tapFlag = true;
                // tapFlag blocks the dialog from reopening until requestTrialCourse or
                // requestTrialCard releases it.
                requestTrialCourse();
            }
        } else if (requestCode == ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CARD_CLOSE.ordinal()) {   // ｶｰﾄﾞの終了
            if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                // ＜終了＞ (右側のOKボタン)
                // ｶｰﾄﾞの終了NO取得
                String cardNo = getJsonStringByName(SharedData.mAttendEntity, "cardId");
                // Closes the card by its cardId. On success it shows the course-titled notice and
                // removes the entry from the list.
                HttpHandler handler = new HttpHandler() {
                    @Override
                    public void onCompleted(String path) {
                        try {
                            JSONObject json = new JSONObject(path);
                            String result = APP.jsonStatusCheck(json);
                            if (result != null) {
                                showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(),
                                        getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL);
                            } else {
                                String title = getCourseName();
                                showDialog(TAB, title, getText(R.string.admin_dialog_close_message).toString(),
                                        getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL);
                                // ｶｰﾄﾞリストから削除
                                if (attendCardList.contains(SharedData.mAttendEntity)) {
                                    // JSONObject keeps Object's equals, so this only matches when
                                    // SharedData.mAttendEntity is the very object the list holds,
                                    // as openActionSheet set it.
                                    attendCardList.remove(SharedData.mAttendEntity);
                                    // Posted so the rebuild runs after the dialog call. The
                                    // remaining cards move into TEMP and the list is emptied; a
                                    // forced full rebuild then re-adds them with headings and
                                    // refills attendCardList.
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            debug2(""+attendCardList_TEMP);
                                            attendCardList_TEMP.clear();
                                            for(int ii=0;ii<attendCardList.size();ii++){
                                                JSONObject json = attendCardList.get(ii);
                                                attendCardList_TEMP.add(json);
                                            }
                                            attendCardList.clear();
                                            refreshListViewMode = -1;
                                            refreshListView();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e2) {
                            debug("closeCardConfirm error1=" + e2);
                            showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(),
                                    getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL);
                        }
                    }

                    @Override
                    public void onFailed(String path) {
                        debug("closeCardConfirm onFailed=" + path);
                        showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(),
                                getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL);
                    }
                };
                // 処理のAPI送信
                boolean ret = APP.apiCloseCard(cardNo, handler);
                if (!ret) {
                    debug("closeCardConfirm error ");
                    showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(),
                            getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL);
                }
            }
        } else if (requestCode == ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CARD_HIDE.ordinal()) {   // ｶｰﾄﾞの共有
            if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                // 公開再生実行 (右側の実行ボタン)
                String cardNo = getJsonStringByName(SharedData.mAttendEntity, "cardId");
                // Publishes the card's player for submitters; on success the logs of the cards in
                // TEMP are requested again.
                HttpHandler handler = new HttpHandler() {
                    @Override
                    public void onCompleted(String path) {
                        try {
                            JSONObject json = new JSONObject(path);
                            debug("publishPlayerConfirm OK=" + json.toString(4));
                            String result = APP.jsonStatusCheck(json);
                            if (result != null) {
                                showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(),
                                        getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL);
                            } else {
                                debug2("************ 受付終了？ ************ なんだここ？");
                                // 履修カード情報再取得
                                requestCardLog();
                            }
                        } catch (Exception e2) {
                            debug("publishPlayerConfirm error1=" + e2);
                            showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(),
                                    getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL);
                        }
                    }

                    @Override
                    public void onFailed(String path) {
                        debug("publishPlayerConfirm onFailed=" + path);
                        showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(),
                                getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL);
                    }
                };
                // 処理のAPI送信
                boolean ret = APP.apiPublishPlayer(cardNo, "submitter", handler);
                if (!ret) {
                    debug("publishPlayerConfirm error ");
                    showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(),
                            getText(R.string.dialog_btn_ok).toString(), null, ASDIALOGREQ_NULL);
                }
            }
        } else if (requestCode == ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CARD_CONFIRM.ordinal()) {
            if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                // The check button is the negative one; it switches the activity to tab 2.
                TAB.moveTabForce(2);
            }
        }
    }

    @Override
    public void onMyDialog2Cancelled(int requestCode, Bundle bundle) {
    }

    //#################################
    // 教員カードの一括取得
    //#################################
    public boolean requestCardList_ReadALL(){
        // Fetches every card in attendList_CardID in one request, ids joined with commas (101 and
        // 102 become 101,102). Cards that pass AdminCardDataValidation get attend_number from
        // their id and idx 0, are sorted newest first into attendCardList_ALL, and the first ten
        // are shown through requestCardList_Read. The flag is set only once the request is queued.
        if( attendCardReadFlag )return false;
        boolean ret = false;
        try {
            debug2("*** requestCardList start." + attendCardReadCount);
            HttpHandler handler = new HttpHandler() {
                @Override
                public void onCompleted(String path) {
                    try {
                        JSONObject json = new JSONObject(path);
                        String result = APP.jsonStatusCheck( json );
                        if( result == null && json.has("card") && !json.isNull("card")) {
                            JSONArray array = json.getJSONArray("card");
                            if ( array != null && array.length() > 0) {
                                // Only replaced when the reply has at least one card.
                                attendCardList_ALL.clear();
                                for(int i = 0; i < array.length(); i++) {
                                    JSONObject jsonobj = array.getJSONObject(i);
                                    boolean error = !APP.AdminCardDataValidation(jsonobj);
                                    if(!error) {
                                        jsonobj.put("attend_number", getJsonStringByName(jsonobj, "id"));
                                        jsonobj.put("idx", "0");
                                        attendCardList_ALL.add(jsonobj);
                                    }
                                }
                                // The flag must be cleared before requestCardList_Read, which
                                // refuses to run while it is set.
                                sortList(attendCardList_ALL);
                                attendCardReadFlag = false;
                                requestCardList_Read(10);
                                return;
                            }
                        }
                    } catch (Exception e2) {
                        debug("requestCardList:" + e2);
                    }
                    // An error reply, an empty card array or a parse failure ends the load with no
                    // new rows.
                    closeLoading();
                    listview.setEnabled(true);
                    attendCardReadFlag = false;
                }

                @Override
                public void onFailed(String path) {
                    closeLoading();
                    debug("requestCardList:" + path);
                    listview.setEnabled(true);
                    attendCardReadFlag = false;
                }
            };
            String send_data = "";
            for(int c = 0; c < attendList_CardID.size(); c++) {
                String str = attendList_CardID.get(c);
                debug2("" + str);
                if( c != 0 ) send_data += ",";
                send_data += str;
            }
            debug2("send_data=" + send_data);
            ret = APP.apiBahamaGetAttendCard(send_data,handler );
            if( ret ) {
                attendCardReadFlag = true;
            }
            if( !ret ) {
                closeLoading();
                listview.setEnabled(true);
            }
        } catch (Exception e) {
            closeLoading();
            debug("requestCardList error e=" + e );
            listview.setEnabled(true);
            attendCardReadFlag = false;
        }
        return ret;
    }

    // 先頭のセグメントを選択状態にする
    public void initRadioButton() {
        // Posted to the handler so the check happens after the current setup; checking the first
        // segment runs ToggleListener when its state changes.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RadioGroup btnSegmentView = (RadioGroup) rootView.findViewById(R.id.btnSegment);
                    btnSegmentView.check(R.id.btnSegment1);
                } catch (Exception e) {
                }
            }
        });
    }

    //##############################################
    // セグメントボタンリスナー
    //##############################################
    // リストボタン動作
    CompoundButton.OnCheckedChangeListener ToggleListener = new CompoundButton.OnCheckedChangeListener() {
        // Reacts only to a button becoming checked. While SharedData.mUseNetworkList has entries,
        // the tap is undone by restoring the other selection. Otherwise the first segment loads
        // the teacher's cards in mode FIRST and the second loads the course list in mode SECOND.
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // The changes below are made with the button disabled, so this early return skips
            // them.
            if (!compoundButton.isEnabled()) return;
            if (b) {
                if( SharedData.mUseNetworkList.size()>0 ){
                    // 通信中は選択を元に戻す
                    RadioGroup btnSegmentView = (RadioGroup) rootView.findViewById(R.id.btnSegment);
                    for (int i = 0; i < btnSegmentView.getChildCount(); i++) {
                        RadioButton ToggleButton = (RadioButton) btnSegmentView.getChildAt(i);
                        // The undo assumes two segments: tapping the first restores the second,
                        // and any other tap restores the first. cardListLoadF is reset so the next
                        // list load may use cookie recovery again.
                        if( compoundButton.getId() == R.id.btnSegment1 ) {
                            if( i == 0 ) {

                                cardListLoadF = false;
                                ToggleButton.setEnabled(false);
                                ToggleButton.setChecked(false);
                                ToggleButton.setEnabled(true);
                            }else{

                                ToggleButton.setEnabled(false);
                                ToggleButton.setChecked(true);
                                ToggleButton.setEnabled(true);
                            }
                        }else{
                            if( i == 0 ) {

                                cardListLoadF = false;
                                ToggleButton.setEnabled(false);
                                ToggleButton.setChecked(true);
                                ToggleButton.setEnabled(true);
                            }else{

                                ToggleButton.setEnabled(false);
                                ToggleButton.setChecked(false);
                                ToggleButton.setEnabled(true);
                            }
                        }
                    }
                }else {
                    // The back icon is only used in mode THIRD, so switching segments hides it.
                    ImageButton btnActionBack = (ImageButton) TAB.getSupportActionBar().getCustomView().findViewById(R.id.btnActionBack);
                    btnActionBack.setVisibility(View.INVISIBLE);
                    if (compoundButton.getId() == R.id.btnSegment1 ) {

                        // ｶｰﾄﾞリスト取得
                        mode = VIEW_MODE_FIRST;

                        try{
                            // Cleared so the reload starts empty.
                            if( attendCardList_TEMP       != null ) { attendCardList_TEMP.clear(); }
                            if( attendCardList            != null ) { attendCardList.clear(); }
                        }catch(Exception ee){
                        }

                        requestAttendList(false);
                    } else if (compoundButton.getId() == R.id.btnSegment2) {
                        // Switching to courses resets the recovery guard too.
                        cardListLoadF = false;

                        mode = VIEW_MODE_SECOND;
                        // コースリストの取得
                        requestCourseList();
                    }
                }
            }
        }
    };

    /**
     * True once the card list has used its one cookie recovery; cleared when the user switches
     * segments.
     */
    boolean cardListLoadF = false;
    /**
     * Highest and lowest closed-card ids seen, sent as since and until for newer and older pages.
     * minCardID at MAX_VALUE means no page is loaded yet, and the older-page query then omits
     * until.
     */
    int     oldCardID     = 0;
    int     minCardID     = Integer.MAX_VALUE;
    JSONObject nowCourseJson = null;

}
