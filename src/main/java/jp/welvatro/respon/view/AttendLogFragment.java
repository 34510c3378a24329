/*
 * Shows the device's attendance-log entries as a paged list and keeps them in step with the
 * server. On a fresh start the entries come from the local database; server updates and card logs
 * are then fetched ten entries at a time, first on resume and then each time the list is
 * over-scrolled, and only the rows fetched so far are shown. A send button posts every pending
 * entry in two steps per entry (a ready request, then an answer post); shared counters collect the
 * outcomes and one summary dialog appears once the last reply arrives. A sync button, or an
 * automatic sync on start, first sends entries without a server card id, then hands the log sync
 * to the application object, which reports back through the network-callback methods. Entries in
 * an error status are also reported one at a time to a separately fetched URL, with a 24-hour wait
 * between reporting rounds. Most state is held in static fields, so a view recreated while the
 * list is still loaded continues from where paging stopped.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.Interfaces.NetworkCallbackListener;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.ResponUtil.ASDialigRequestNumber;
import jp.welvatro.respon.common.ResponUtil.ATTEND_ENTRY_STATE;
import jp.welvatro.respon.common.ResponUtil.ATTEND_STATE;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The network-callback interface lets the application object report log-sync progress and its end
 * through onStatus, onCompleted and onFailed once startSync has registered this fragment; the
 * dialog interface returns button presses from dialogs built in showDialog.
 */
public class AttendLogFragment extends Fragment implements NetworkCallbackListener, ASDialogFragment.OnASDialogListener {

    /**
     * Added to millisecond timestamps from System.currentTimeMillis(), so 86,400,000 is 24 hours.
     * It sets both the wait between error-report rounds and how long a fetched report URL stays
     * cached.
     */
    static final long NGCARD_LIMIT = 86400000;

    /**
     * Set in onCreateView from the host activity's application; every API and database call in
     * this class goes through it.
     */
    static ResponApp APP = null;

    /**
     * Created in onCreateView; onResume posts its first-page work to this handler so the work runs
     * after the current lifecycle callback returns.
     */
    Handler mHandler = null;

    /**
     * All log entries in display order. Null means nothing is loaded: onDestroy sets it to null,
     * and onCreateView then takes the database-load branch. Because the field is static it
     * outlives a recreated view, and onCreateView then rebuilds the list from it instead of
     * reading the database again.
     */
    static ArrayList<JSONObject> entityList;
    /**
     * A scratch batch shared by updateAttendList, updateCardLog and updateAttendList_SYNC. Each of
     * them clears and refills it before sending a request, and updateCardLog's success callback
     * reads it back later, so it only ever holds the most recently built batch.
     */
    static ArrayList<JSONObject> entityList_TEMP = new ArrayList<JSONObject>();
    /**
     * The list view, its adapter and the send button are static and are replaced each time
     * setLayout_AttendLogCard, setLayout_AttendLogCard2 or setActionBar runs; the reload and
     * refresh methods use whichever instances were set last.
     */
    static BounceListView listview = null;
    static AttendLogListviewAdapter adp = null;
    static Button btnPreparedSend = null;

    public View rootView = null;
    /**
     * The host activity. Its setTapTime and checkTapTime calls act as a timed lock that blocks
     * item taps for the given number of milliseconds.
     */
    static TabActivity TAB=null;
    /**
     * loading covers a page fetch started by over-scroll; loading2 covers card-log fetches and
     * syncs, and cancelling it sets the shared sync-cancel flag.
     */
    CustomLoadingDialog loading = null;
    CustomLoadingDialogAttendLog loading2 = null;

    /**
     * Number of leading entries of entityList that have already been through the fetch steps;
     * refreshListView shows only entries 0 to this count minus one.
     */
    static int attendListReadCount = 0;
    /**
     * Exclusive end of the batch being fetched. Example: read count 20, page size 10 and 25
     * entries give 25, so the batch is entries 20 to 24.
     */
    static int attendListReadCount_END = 0;
    static int attendListDispCount = 0;
    /**
     * True while a page fetch runs. While set, a new page fetch, a manual sync and an automatic
     * sync are all refused; the card-log step and the error paths clear it.
     */
    static boolean attendListReadF = false;
    /**
     * Index where the next updateAttendList_SYNC scan starts. Each scanned entry moves it forward,
     * and the sync button and autoSync reset it to 0 before a sync.
     */
    int syncEntityListCnt = 0;
    /**
     * True only for a sync started by autoSync. It hides the loading2 spinner and sends the end of
     * the sync to autoSyncEND instead of the reload in the network callbacks.
     */
    boolean autoSyncF = false;
    /**
     * First card from the latest card-log reply to a tap. It is set to null before each request,
     * and jumpLogInfoCard merges its "log" object into the entity being opened.
     */
    JSONObject cardLogData = null;


    /**
     * True while a sync request is in flight. It blocks page fetches and new syncs and is cleared
     * in the sync callbacks.
     */
    static boolean attendSyncReadF = false;
    /**
     * Set once the first sync step has finished and startSync has run, so the network callbacks
     * reload the list even when no progress report arrived.
     */
    static boolean attendSyncReadF2 = false;
    /**
     * Counts onStatus progress reports for the current log sync and feeds the progress message;
     * startSync resets it to 0.
     */
    static int attendSyncReadCnt = 0;
    /**
     * Pending sends still waiting for an outcome. Every finishing path lowers it (never below 0)
     * and calls refreshRequest, which shows results only when it reaches 0. While it is above 0
     * the send button is hidden and clicks on it are ignored.
     */
    static int preparedEntityCnt = 0;
    /**
     * Number of pending entries found in the last send pass. onClick uses it to tell whether there
     * was anything to send.
     */
    static int preparedEntityCntBase = 0;
    /**
     * Outcome counters for one send pass. refreshRequest turns them into the summary dialog, and
     * onClick resets them to 0 at the start of each pass.
     */
    static int postAttendOk = 0;
    static int postAttendClosed = 0;
    static int postAttendError = 0;

    /**
     * Number of entries stopped by ResponUtil.bruteForceAttackCheck in this pass. The list beside
     * it keeps each returned code as a string, and only the first code picks the dialog.
     */
    static int postAttendLock = 0;
    static ArrayList<String> postAttendLockStatusList = new ArrayList<String>();

    static DialogFragment mDialog;

    /**
     * Earliest time of the next page fetch started by over-scroll; getOverScrolled sets it one
     * second ahead, so at most one fetch starts per second.
     */
    long readTime = 0;
    long readTimeWait = 0;
    long readTimeStart = 0;
    boolean mNGCardDebugF = true;

    /**
     * The constructor sets the log layout as the default, and onCreateView replaces it with the
     * layout from the arguments. Only that log layout loads data and builds the log action bar.
     */
    static int layoutId = 0;

    /**
     * Stores the layout id in the arguments so it survives recreation. onCreateView reads
     * "arg_layoutid" from getArguments() without a null check, so the fragment has to be created
     * through this method.
     */
    public static AttendLogFragment newInstance(int layout) {
        AttendLogFragment fragment = new AttendLogFragment();
        Bundle args = new Bundle();
        args.putInt("arg_layoutid", layout);
        fragment.setArguments(args);
        return fragment;
    }

    public AttendLogFragment() {
        layoutId = R.layout.fragment_attend_log;
    }


    /**
     * Inflates the layout and sets up the loading dialogs. For the log layout it then picks one of
     * three paths: a full reset of the static state when a pending-send request is flagged, a
     * fresh load (an automatic sync, or a database load plus an error-report check) when no list
     * is held, or a rebuild from the retained list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        debug2("PlaceholderFragment onCreateView");
        layoutId = getArguments().getInt("arg_layoutid");
        rootView = inflater.inflate(layoutId, container, false);
        SharedData.entitySelectTAB = 1;

        TAB=(TabActivity)getActivity();
        APP=(ResponApp)TAB.getApplication();

        mHandler = new Handler();

        // Clearing the first-load flag lets onResume start the first page fetch; the retained-list
        // branch sets it back to true because its rows are already loaded. The error-report scan
        // also restarts from the first entry.
        attendLogFragment1STF = false;
        noCardSendCount = 0;

        loading = new CustomLoadingDialog(getActivity());
        loading = new CustomLoadingDialog(getActivity());

        loading2 = new CustomLoadingDialogAttendLog(getActivity());
        // Cancelling the sync spinner only raises the shared cancel flag. updateAttendList_SYNC's
        // callbacks check that flag and then reload the list instead of starting the log sync.
        // Only the first cancel counts, and it locks item taps for 2000 ms.
        loading2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (SharedData.attendSyncCancelF == false) {
                    SharedData.attendSyncCancelF = true;
                    TAB.setTapTime(2000);
                }
            }
        });
        // Tapping the spinner's message text cancels in the same way. The lookup is wrapped in try
        // because the dialog's rootView or the text view may be missing, and any failure is
        // ignored.
        try {
            TextView txtView = (TextView) loading2.rootView.findViewById(R.id.txt_message);
            if (txtView != null) {
                txtView.setClickable(true);
                txtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SharedData.attendSyncCancelF == false) {
                            SharedData.attendSyncCancelF = true;
                            TAB.setTapTime(2000);
                        }
                    }
                    ;
                });
            }
        } catch (Exception e) {

        };


        if (layoutId == R.layout.fragment_attend_log) {
            Log.d("", "***************** attend_log");

            // A flagged pending send resets every static paging, sync and send counter and drops
            // the list and adapter, so the null-list branch below reloads everything from the
            // database.
            if (SharedData.mPendingSendF == true) {
                SharedData.mPendingSendF = false;

                entityList = null;
                attendListReadCount = 0;
                attendListReadCount_END = 0;
                attendListDispCount = 0;
                attendListReadF = false;
                attendSyncReadF = false;
                attendSyncReadF2 = false;
                attendSyncReadCnt = 0;
                entityList_TEMP = new ArrayList<JSONObject>();

                adp = null;

                preparedEntityCnt = 0;
                preparedEntityCntBase = 0;
                postAttendOk = 0;
                postAttendClosed = 0;
                postAttendError = 0;
                postAttendLock = 0;
                postAttendLockStatusList = new ArrayList<String>();

                syncEntityListCnt = 0;

                TAB.invalidateOptionsMenu();
            }

            // No list is held. autoSync takes over when automatic sync is on and the network is
            // up, and its end (autoSyncEND) repeats the steps of the else branch. Otherwise the
            // list is built from the database right away.
            if (entityList == null) {
                Log.d("", "***************** attend_log null");
                if (autoSync() == true) {

                } else {
                    SharedData.mCourseListReadCount = -1;
                    // The read buffer holds card ids already fetched from the server. Clearing it
                    // makes every entry eligible for fetching again.
                    if (SharedData.mAttendEntityReadBuff == null) SharedData.mAttendEntityReadBuff = new ArrayList<String>();
                    SharedData.mAttendEntityReadBuff.clear();
                    setLayout_AttendLogCard();
                    // Runs only when some entry is in an error status. When the report URL is
                    // already cached the report starts now; otherwise the app info is fetched and
                    // the report starts from that callback if the reply supplied a URL.
                    if (checkNGCardAndSendURL() == true) {
                        if (SharedData.mNGCardSendURL != null) {
                            sendNGCard();
                        } else {

                            HttpHandler also_ok = new HttpHandler() {
                                @Override
                                public void onCompleted(String res) {
                                    try {
                                        JSONObject json = new JSONObject(res);
                                        Log.d("", "api response = " + json);

                                        String msg = APP.jsonStatusCheck(json);
                                        if (msg == null) {
                                            // Stamping the fetch time keeps the cached URL valid
                                            // for the next 24 hours, as checked in
                                            // checkNGCardAndSendURL.
                                            SharedData.mNGCardAppInfoTime = System.currentTimeMillis();
                                            APP.setAppInfoNGCardParam(json);
                                            if (SharedData.mNGCardSendURL != null) {
                                                sendNGCard();
                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                }

                                @Override
                                public void onFailed(String error) {

                                }
                            };
                            Log.d("", "api_info ngcard url");
                            if (APP.api_ngcardURLCheck(also_ok)) {
                                APP.initNGCardParam();
                            }
                        }
                    }
                }
            } else {
                // View recreated while the list is still loaded: rebuilds the adapter from the
                // retained entries with no database read, then refreshListView narrows it to the
                // rows already read.
                Log.d("", "***************** attend_log !null");
                setLayout_AttendLogCard2();
                debug2("データが残ってる" + attendListReadCount + "," + attendListReadCount_END);
                attendLogFragment1STF = true;
                refreshListView();
            }

        }
        return rootView;
    }

    ;

    /**
     * Whether the first page fetch has already been started for the current data; onResume checks
     * it so the fetch runs only once.
     */
    static boolean attendLogFragment1STF = false;

    /**
     * Posts the work to the handler so it runs after the resume has finished. The first page fetch
     * runs only once per load, while the custom action bar is set up again on every resume because
     * the bar belongs to the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        debug("onResume ");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("", "***************** onResume?");

                if (attendLogFragment1STF == false) {
                    attendLogFragment1STF = true;

                    //読み込まれていない場合は更新
                    debug2("update check");
                    updateAttendList(10);
                }

                setActionBar(layoutId);
            }
        });
    }

    /**
     * Dropping the static list makes the next onCreateView read the database again. A view
     * recreated without onDestroy keeps the list and takes the restore branch.
     */
    @Override
    public void onDestroy() {
        entityList = null;
        super.onDestroy();
    }

    /**
     * Called by the application object when the log sync started in startSync ends. It clears the
     * cancel and sync flags. An automatic sync finishes through autoSyncEND; a manual sync that
     * made progress, or that passed its first step, reloads the list from the database and fetches
     * the first page.
     */
    @Override
    public void onCompleted(JSONObject json) {
        closeLoading2();

        debug("Networkcallback complete listener");

        SharedData.attendSyncCancelF = false;
        attendSyncReadF = false;
        TAB.setTapTime(1000);

        if(autoSyncF == true){
            autoSyncEND();

            autoSyncF = false;
        }else if (attendSyncReadCnt > 0 || attendSyncReadF2 == true) {
            // Taps stay locked for 5000 ms while the list is rebuilt, and the read buffer is
            // cleared so every entry is fetched again.
            TAB.setTapTime(5000);
            if (SharedData.mAttendEntityReadBuff != null) SharedData.mAttendEntityReadBuff.clear();
            setLayout_AttendLogCard();
            updateAttendList(10);
            setActionBar(layoutId);
        }
    }

    ;

    /**
     * Sync failure. It unregisters the network listener and shows the offline dialog only when the
     * network really is down, then finishes like onCompleted: autoSyncEND for an automatic sync, a
     * list reload for a manual one.
     */
    @Override
    public void onFailed(String error) {
        closeLoading2();

        debug("Networkcallback error listener:" + error);
        APP.removeNetworkCallbackListener();
        attendSyncReadF = false;
        TAB.setTapTime(1000);

        if (APP.checkNetwork() == false)
            showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(), getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_NULL);

        if(autoSyncF == true){
            autoSyncEND();

            autoSyncF = false;
        }else if (attendSyncReadCnt > 0 || attendSyncReadF2 == true) {
            TAB.setTapTime(5000);
            if (SharedData.mAttendEntityReadBuff != null) SharedData.mAttendEntityReadBuff.clear();
            setLayout_AttendLogCard();
            updateAttendList(10);
            setActionBar(layoutId);
        }
    }

    /**
     * Each progress report raises the counter and updates the spinner text by replacing "%1$@"
     * with the count and "%2$@" with the report. Example: the third report, "x", shows 3 and x.
     */
    @Override
    public void onStatus(String stat) {
        attendSyncReadCnt++;

        if (loading2 != null) {
            String msg = getText(R.string.log_sync_message).toString().replace("%1$@" , "" + attendSyncReadCnt).replace("%2$@",""+stat);

            loading2.show2(CustomLoadingDialog.MESSAGE_LOADING, msg);
        }
    }

    /**
     * Puts the custom view in the activity's action bar. For the log layout it inflates
     * actionbar_log, removes the toolbar's padding and insets so the view fills the bar, shows the
     * send button only while checkPreparedPost holds, and shows the sync button only when the
     * application reports that login type. The activity's second menu builder then runs.
     */
    private void setActionBar(int layoutid) {
        final ActionBar actionBar = TAB.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        if (layoutid == R.layout.fragment_attend_log) {
            LayoutInflater inflator = (LayoutInflater) TAB.getLayoutInflater();
            View mCustomActionBar = inflator.inflate(R.layout.actionbar_log, null);

            actionBar.setCustomView(mCustomActionBar);

            // The cast assumes the custom view's parent is the appcompat Toolbar that hosts the
            // action bar.
            final Toolbar tool = (Toolbar) mCustomActionBar.getParent();
            tool.setPadding(0, 0, 0, 0);
            tool.setContentInsetsAbsolute(0, 0);


            // Looked up through the activity because the button lives in the action bar, not in
            // this fragment's view. Both buttons pass their clicks to onClick.
            btnPreparedSend = (Button) TAB.findViewById(R.id.btnActionSend);
            if (checkPreparedPost()) {
                btnPreparedSend.setVisibility(View.VISIBLE);
            } else {
                btnPreparedSend.setVisibility(View.INVISIBLE);
            }
            btnPreparedSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AttendLogFragment.this.onClick(v);
                }

                ;
            });

            Button btnSync = (Button) TAB.findViewById(R.id.btnActionSync);
            if (btnSync != null) {
                if (APP.isWelvatroLogin()) {
                    btnSync.setVisibility(View.VISIBLE);
                    btnSync.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AttendLogFragment.this.onClick(v);
                        }

                        ;
                    });
                } else {
                    btnSync.setVisibility(View.GONE);
                }
            }

        }

        TAB.onCreateOptionsMenu2();

        actionBar.show();
    }

    public void onClick(View v) {
        int resid = v.getId();

        if (resid == R.id.btnActionSync) {
            // A sync cannot start while a page fetch or another sync is running; both flags are
            // cleared in their own callbacks.
            if (attendListReadF == true || attendSyncReadF == true) return;
            Log.d("", "SYNC");
            if (APP.checkNetwork() == false) {
                showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(), getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_NULL);
                return;
            }

            syncEntityListCnt = 0;
            autoSyncF = false;

            // Done once per account: when the preference "newdataid_new_ver_" plus the account
            // number is not "1", the three data ids are set to -1 and the preference is set to
            // "1". autoSync does the same before an automatic sync.
            try{
                Log.d("", "newdataid_new_ver_" + SharedData.mCurrentAccountNum);
                String ver = APP.getPrefsData("newdataid_new_ver_" + SharedData.mCurrentAccountNum, null);
                boolean update = (ver == null || !ver.equals("1")) ? true :false;

                if(update == true){
                    SharedData.mNewdataid = -1;
                    SharedData.mOlddataid = -1;
                    SharedData.mCurrnetdataid = -1;

                    APP.setPrefsData("newdataid_new_ver_" + SharedData.mCurrentAccountNum, "1");
                }
            } catch (Exception e) {

            }

            // A manual sync leaves autoSyncF false, so the spinner shows and the network callbacks
            // reload the list when the sync ends.
            updateAttendList_SYNC();
        }
        if (v.getId() == R.id.btnActionSend) {
            // A send pass is still in flight; clicks are ignored until every entry has reported
            // back.
            if(preparedEntityCnt > 0) return;

            debug("送信ボタン発動");
            try {
                if (APP.checkNetwork()) {
                    postAttendOk = 0;
                    postAttendClosed = 0;
                    postAttendError = 0;
                    postAttendLock = 0;
                    postAttendLockStatusList.clear();
                    preparedEntityCntBase = 0;
                    // Every entry with a pending status raises the base count. If its ready
                    // request was sent it waits in preparedEntityCnt; if not, it is counted as an
                    // error at once. Entries whose status does not parse are skipped.
                    for (int i = 0; i < entityList.size(); i++) {
                        JSONObject entry = entityList.get(i);
                        try {
                            ATTEND_STATE st = ATTEND_STATE.valueOf(entry.getString("attend_status"));
                            ATTEND_ENTRY_STATE stENTRY = st.getStatusEntry();
                            if (stENTRY == ATTEND_ENTRY_STATE.TYPE_PENDING) {
                                preparedEntityCntBase++;
                                if (sendPreparedRequest(entry) == true) {
                                    preparedEntityCnt++;
                                } else {
                                    postAttendError++;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // When every send failed at once no callback calls refreshRequest, so it is
                    // called here to show the result. Example: 2 pending entries that both fail
                    // give base 2, in-flight 0 and errors 2, which shows the error dialog with 2.
                    // With no pending entries nothing is shown.
                    if (preparedEntityCntBase > 0 && preparedEntityCnt <= 0) refreshRequest();
                } else {
                    showDialog(TAB, null, getText(R.string.dialog_msg_offline).toString(), getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_NULL);
                }

            } catch (Exception e) {
                debug("onClick error e=" + e);
            }
        }
    }

    ;


    /**
     * Fetches server updates for the next page of up to count entries. It refuses when everything
     * is read, a fetch is running or a sync is running, and it skips entries whose card id is in
     * the read buffer. After the update request it reloads the list and runs updateCardLog for the
     * same range. Returns true only when the update request was sent.
     */
    private boolean updateAttendList(int count) {

        boolean res = false;
        try {
            // If entityList is null the size call throws; the catch clears the flag and the method
            // returns false.
            debug2("read count = " + attendListReadCount + "," + entityList.size());
            if (attendListReadCount >= entityList.size()) return false;
            if (attendListReadF == true) return false;
            if (attendSyncReadF == true) return false;

            debug2("updateAttendList() .start");
            // Set before the request; getOverScrolled opens the spinner only if the flag is still
            // true after this returns.
            SharedData.apiBahamaGetAttendCardUpdateF = true;

            HttpHandler also_ok = new HttpHandler() {
                @Override
                public void onCompleted(String res) {
                    try {
                        debug("updateAttendList complete");

                        // On success the whole list is re-read from the database before the
                        // card-log step runs for the same range.
                        reloadListView();

                        updateCardLog();

                        closeLoading();
                    } catch (Exception e) {
                        debug("updateAttendList error:" + e);

                        attendListReadF = false;
                        closeLoading();
                    }

                }

                ;

                @Override
                public void onFailed(String error) {
                    updateCardLog();
                    closeLoading();
                }

                ;
            };

            // Set before the batch is built so that a second fetch cannot start; updateCardLog's
            // callbacks or the error paths clear it.
            attendListReadF = true;

            entityList_TEMP.clear();

            // The page end is capped at the list size. Example: read count 20, count 10 and 25
            // entries give an end of 25.
            attendListReadCount_END = attendListReadCount + count;
            if (attendListReadCount_END > entityList.size())
                attendListReadCount_END = entityList.size();


            int entitySize = 0;
            for (int i = attendListReadCount; i < attendListReadCount_END; i++) {
                JSONObject entry = entityList.get(i);
                String cardId = entry.getString("cardId");
                boolean make = true;
                // Linear search of the read buffer for each entry in the batch.
                for (int j = 0; j < SharedData.mAttendEntityReadBuff.size(); j++) {
                    if (cardId.equals(SharedData.mAttendEntityReadBuff.get(j))) {
                        make = false;
                        break;
                    }

                }

                if (make == true) {
                    // Each entry is copied through a string round trip, so the update request gets
                    // new objects rather than the list's own entries.
                    JSONObject entry_baf = new JSONObject(entry.toString());

                    entityList_TEMP.add(entry_baf);
                    debug2("" + entry_baf);
                    entitySize++;
                }

            }
            // Every entry in the range was already fetched, so no update is requested;
            // updateCardLog then finds nothing either and moves the read count to the page end.
            if (entitySize <= 0) {
                //No Check Data
                updateCardLog();
            } else {
                res = APP.apiBahamaGetAttendCardUpdate(entityList_TEMP, also_ok);
                // When the update request could not be sent, the card-log step still runs for the
                // same range.
                if (res == false) {
                    updateCardLog();
                    closeLoading();
                }
            }

        } catch (Exception e) {
            debug2("updateAttendList e=" + e);
            attendListReadF = false;
            closeLoading();
        }
        return res;
    }

    /**
     * Second fetch step for the range from the read count to the page end. Entries not yet in the
     * read buffer are sent for a card-log update; in every case the read count moves to the page
     * end, the shown rows are refreshed and the fetch flag is cleared. Returns true only when the
     * card-log request was sent.
     */
    private boolean updateCardLog() {
        boolean res = false;
        try {
            debug2("updateCardLog() .start");


            HttpHandler also_ok = new HttpHandler() {
                @Override
                public void onCompleted(String res) {
                    try {
                        attendListReadCount = attendListReadCount_END;
                        closeLoading2();

                        try {
                            //バッファに保存しておく
                            for (int i = 0; i < entityList_TEMP.size(); i++) {
                                JSONObject entry = entityList_TEMP.get(i);
                                String cardId = entry.getString("cardId");
                                boolean make = true;
                                for (int j = 0; j < SharedData.mAttendEntityReadBuff.size(); j++) {
                                    if (cardId.equals(SharedData.mAttendEntityReadBuff.get(j))) {
                                        make = false;
                                        break;
                                    }
                                }
                                if (make == true) {
                                    SharedData.mAttendEntityReadBuff.add(cardId);
                                }
                            }
                        } catch (Exception e) {

                        }
                        refreshListView();

                        debug2("updateCardLog complete");
                    } catch (Exception e) {
                        debug2("updateCardLog error:" + e);
                    }


                    // Cleared only after the rows are refreshed, so a new page fetch cannot start
                    // in the middle of the refresh.
                    attendListReadF = false;
                }

                ;

                @Override
                public void onFailed(String error) {
                    closeLoading2();
                    refreshListView();
                    attendListReadF = false;
                }

                ;
            };

            // Unlike updateAttendList, this batch holds the list's own entry objects, not copies.
            entityList_TEMP.clear();

            int entitySize = 0;
            for (int i = attendListReadCount; i < attendListReadCount_END; i++) {
                JSONObject entry = entityList.get(i);
                String cardId = entry.getString("cardId");
                boolean make = true;
                for (int j = 0; j < SharedData.mAttendEntityReadBuff.size(); j++) {
                    if (cardId.equals(SharedData.mAttendEntityReadBuff.get(j))) {
                        make = false;
                        break;
                    }

                }

                if (make == true) {
                    entityList_TEMP.add(entry);
                    entitySize++;
                }

                debug2("" + entry);
            }

            // Nothing left to fetch in the range, so the step finishes at once: the read count
            // moves on, the rows are refreshed and the flag is cleared.
            if (entitySize <= 0) {
                //No Check Data
                attendListReadCount = attendListReadCount_END;
                refreshListView();
                attendListReadF = false;
            } else {
                res = APP.apiBahamaGetAttendCardUpdateLog(entityList_TEMP, also_ok, false);
                if (res == false) {
                    attendListReadCount = attendListReadCount_END;
                    refreshListView();
                    attendListReadF = false;
                } else {
                    // The read count moves before the reply arrives, so the refresh in the
                    // callback already shows the new rows; loading2 stays open until that callback
                    // closes it.
                    attendListReadCount = attendListReadCount_END;
                    openLoading2();
                }
            }
        } catch (Exception e) {
            debug2("updateCardLog e=" + e);
            attendListReadF = false;
        }
        return res;
    }

    /**
     * True when at least one entry is pending and no send pass is running; it controls whether the
     * send button is shown. Entries whose status does not parse are skipped, and any other failure
     * gives false.
     */
    private boolean checkPreparedPost() {
        try {
            if(preparedEntityCnt > 0) return false;
            if (entityList != null && entityList.size() > 0) {
                for (int i = 0; i < entityList.size(); i++) {
                    JSONObject entry = entityList.get(i);
                    try {
                        ATTEND_STATE st = ATTEND_STATE.valueOf(entry.getString("attend_status"));
                        ATTEND_ENTRY_STATE stENTRY = st.getStatusEntry();
                        if (stENTRY == ATTEND_ENTRY_STATE.TYPE_PENDING) {
                            return true;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            debug("checkPreparedPost e=" + e);
        }
        return false;
    }

    /**
     * Step one of sending one entry: a ready request that carries the attend number and the card
     * id (an empty string when the card id is missing). An error reply sends the entry to
     * preparedAttendRequestError, whatever the message says; a good reply moves the session
     * mapping and goes on to preparedAttendRequestOk. Returns false when the entry has no attend
     * number or the request could not be sent, and the caller counts that as an error.
     */
    private boolean sendPreparedRequest(final JSONObject _entry) {
        if (_entry == null) return false;
        if (_entry.has("attend_number") == false || _entry.isNull("attend_number")) return false;

        String attend_num = ResponUtil.getJsonStringByName(_entry, "attend_number");
        HttpHandler also_ok = new HttpHandler() {
            @Override
            public void onCompleted(String res) {
                try {
                    JSONObject json = new JSONObject(res);

                    String msg = APP.jsonStatusCheck(json);
                    if (msg != null) {
                        if ((json.has("status") && json.getString("status").equals("closed")) || (msg.indexOf("already") != -1 && msg.indexOf("closed") != -1)) {
                            //error=has already been taken
                            //status=closed
                            preparedAttendRequestError(_entry);
                        } else {
                            //未送信に差し戻し
                            preparedAttendRequestError(_entry);
                        }
                    } else {
                        //セッション転記作業
                        String oldid = null;
                        // Sessions are stored under the attend number until the server gives a
                        // card id; the value is moved to the new key. Example: key "A1" holding v,
                        // with reply cardId "55", becomes key "55" holding v.
                        if (SharedData.mSessions.containsKey(attend_num) == true && json.has("cardId")) {
                            oldid = SharedData.mSessions.get(attend_num);
                            SharedData.mSessions.remove(attend_num);
                            SharedData.mSessions.put(json.getString("cardId"), oldid);
                        }

                        preparedAttendRequestOk(json, _entry);
                    }

                } catch (Exception e) {
                    debug("sendPreparedRequest:" + e);
                    preparedAttendRequestErrorOther();
                }

            }

            ;

            @Override
            public void onFailed(String error) {
                try {
                    preparedAttendRequestErrorOther();
                } catch (Exception e) {
                    debug("sendPreparedRequest:" + e);
                }

            }

            ;
        };

        String cardid="";
        try{
            cardid = ResponUtil.getJsonStringByName(_entry, "cardId");
        }catch(Exception ee){}
        boolean res = APP.apiBahamaAttendReady(attend_num, cardid, also_ok);
        return res;
    }

    ;

    /**
     * Merges the ready reply into the entry: the attend number onto the reply, the token and the
     * teacher-role trial flag onto the entry, and the card id, course and questions from the
     * reply. When the two card ids differ, the course is stored first. The entry is then either
     * stopped by the brute-force check, finished without posting when the server already has its
     * answers, or passed to postAttendRequest.
     */
    public void preparedAttendRequestOk(JSONObject json, JSONObject entry) {
        try {

            json.put("attend_number", ResponUtil.getJsonStringByName(entry, "attend_number"));
            entry.put("authenticity_token", ResponUtil.getJsonStringByName(json, "authenticity_token"));

            if (ResponUtil.checkAccountRoleTeacher(json)) {
                json.put("trial", "1");
                entry.put("trial", "1");
            }

            // Both ids are read as integers and compared; a missing or unreadable value throws,
            // and the catch counts the entry as an error.
            int oldCardId = ResponUtil.getJsonIntByName(json, "cardId");
            int newCardId = ResponUtil.getJsonIntByName(entry, "cardId");

            if (oldCardId != newCardId) {
                APP.changeType6AnswerData(json);
                APP.dbmInsertAttendCourse(json);
            }

            entry.put("cardId", ResponUtil.getJsonStringByName(json, "cardId"));
            if (json.has("course") && !json.isNull("course")) entry.put("course", json.getJSONObject("course"));
            if (json.has("questions") && !json.isNull("questions")) entry.put("questions", json.getJSONObject("questions"));

            // The status is read before the N-to-P_pending change just below, so the later prefix
            // checks see the old status. An entry that started with N therefore matches neither B
            // nor P there and stays P_pending.
            ATTEND_STATE st_new = ATTEND_STATE.valueOf(entry.getString("attend_status"));
            if (st_new.getStatusCode().startsWith("N")) {
                entry.put("attend_status", ATTEND_STATE.P_pending.getStatusCode());
                APP.dbmUpdateAttendLog(entry);
            }

            //ブルートフォース
            int bruteErr = ResponUtil.bruteForceAttackCheck(json);
            if (bruteErr != 0) {
                if (preparedEntityCnt > 0) preparedEntityCnt--;
                postAttendLock++;
                postAttendLockStatusList.add(Integer.toString(bruteErr));
                refreshRequest();
                return;
            }

            // The reply already holds answers and doublePostCheck passes, so the entry is treated
            // as sent without a post: its status becomes the matching pending-complete state and
            // the anonymity flags and post time are copied across.
            if (json.has("answers") && !json.isNull("answers") && ResponUtil.doublePostCheck(entry)) {
                if (st_new.getStatusCode().startsWith("B")) {
                    entry.put("attend_status", ATTEND_STATE.B_pending_complete.getStatusCode());
                } else if (st_new.getStatusCode().startsWith("P")) {
                    entry.put("attend_status", ATTEND_STATE.P_pending_complete.getStatusCode());
                }
                entry.put("anonymous", ResponUtil.getJsonStringByName(json, "anonymous"));
                entry.put("send_anonymous", ResponUtil.getJsonStringByName(json, "anonymous"));

                if (ResponUtil.getAnswersPosted(json) != null) {
                    entry.put("posted", ResponUtil.getAnswersPosted(json));
                }
                // Trial entries are removed from the log rather than kept; other entries are
                // updated and their course is stored.
                if (ResponUtil.isTrial(entry)) {
                    APP.dbmDeleteAttendLog(entry);
                } else {
                    APP.dbmUpdateAttendLog(entry);
                    APP.dbmInsertAttendCourse(entry);
                }
                if (preparedEntityCnt > 0) preparedEntityCnt--;
                postAttendOk++;
                refreshRequest();
                return;
            } else {
                // Otherwise the answers are posted; the counters are then updated by
                // postAttendRequest's callbacks.
                postAttendRequest(entry);
            }

        } catch (Exception e) {
            debug("preparedRequestOk:" + e);
            preparedAttendRequestErrorOther();
        }
    }

    ;

    /**
     * Counts the entry as closed rather than as an error. Trial entries are deleted; for others
     * the status moves to error1 of the same group, e.g. a status starting with B becomes
     * B_pending_error1, and the entry is saved. Statuses with any other first letter are saved
     * unchanged.
     */
    public void preparedAttendRequestError(JSONObject entry) {
        if (preparedEntityCnt > 0) preparedEntityCnt--;
        postAttendClosed++;
        //filter
        boolean is_trial = false;
        try {
            is_trial = ResponUtil.isTrial(entry);
        } catch (Exception e) {
        }

        try {
            if (is_trial) {
                APP.dbmDeleteAttendLog(entry);
                refreshRequest();
                return;
            }
        } catch (Exception e) {
        }

        try {

            ATTEND_STATE st = ATTEND_STATE.valueOf(entry.getString("attend_status"));
            if (st.getStatusCode().startsWith("N")) {
                entry.put("attend_status", ATTEND_STATE.N_pending_error1.getStatusCode());
            } else if (st.getStatusCode().startsWith("B")) {
                entry.put("attend_status", ATTEND_STATE.B_pending_error1.getStatusCode());
            } else if (st.getStatusCode().startsWith("P")) {
                entry.put("attend_status", ATTEND_STATE.P_pending_error1.getStatusCode());
            }

            APP.dbmUpdateAttendLog(entry);

        } catch (Exception e) {
            debug("preparedRequestError:" + e);
        }
        refreshRequest();
    }

    ;

    /**
     * For network, parse and dispatch failures: counts one error and leaves the stored entry
     * unchanged.
     */
    public void preparedAttendRequestErrorOther() {
        if (preparedEntityCnt > 0) preparedEntityCnt--;
        postAttendError++;
        refreshRequest();
    }

    ;

    /**
     * Step two: posts the entry's answers using the copy made by setAnswerJ. An error reply that
     * is closed, or whose message contains both "already" and "closed", counts as closed; any
     * other error reply goes to postAttendRequestError, which also counts as closed. A good reply
     * goes to onPostSuccess, and a failed send or an exception counts as an error.
     */
    private void postAttendRequest(final JSONObject entry) {
        debug("postAttendRequest");

        try {
            HttpHandler also_ok = new HttpHandler() {
                @Override

                public void onCompleted(String res) {
                    try {
                        debug("OK." + res);
                        JSONObject json = new JSONObject(res);

                        String msg = APP.jsonStatusCheck(json);
                        if (msg != null) {

                            if ((json.has("status") && json.getString("status").equals("closed")) || (msg.indexOf("already") != -1 && msg.indexOf("closed") != -1)) {
                                //error=has already been taken
                                //status=closed
                                postAttendRequestClosed();
                            } else {
                                //未送信に差し戻し
                                postAttendRequestError();
                            }
                        } else {

                            onPostSuccess(json, entry);

                        }

                    } catch (Exception e) {
                        debug("postAttendRequest:" + e);
                        postAttendRequestErrorOther();
                    }
                }

                ;

                @Override
                public void onFailed(String error) {
                    debug("postAttendRequest:onFailed:" + error);
                    postAttendRequestErrorOther();
                }

                ;
            };

            JSONObject json_baf = setAnswerJ(entry);
            boolean res = APP.apiBahamaAttendPost(json_baf, also_ok);
            if (res == false) {
                debug("Api apiBahamaAttendPost error.");
                postAttendRequestErrorOther();
            }
        } catch (Exception e) {
            debug("postAttendRequest error" + e);
            postAttendRequestErrorOther();
        }
    }

    ;

    /**
     * Copies the reply's accepted, posted, closed and answerId values onto the entry, with
     * defaults of 0 for win and arrival order, an empty student id, and star reset to 0. It then
     * picks the final status: a resubmit request becomes error2; a set closed time is compared
     * with the post time; otherwise the entry is complete.
     */
    public void onPostSuccess(JSONObject json, JSONObject entry) {
        try {
            debug("onPostSuccess");

            if (ResponUtil.getJsonStringByName(json, "accepted") != null)
                entry.put("accepted", ResponUtil.getJsonStringByName(json, "accepted"));
            if (ResponUtil.getJsonStringByName(json, "posted") != null)
                entry.put("posted", ResponUtil.getJsonStringByName(json, "posted"));
            if (ResponUtil.getJsonStringByName(json, "closed") != null)
                entry.put("closed", ResponUtil.getJsonStringByName(json, "closed"));
            if (ResponUtil.getJsonStringByName(json, "answerId") != null)
                entry.put("answerId", ResponUtil.getJsonStringByName(json, "answerId"));
            try {
                if (ResponUtil.getJsonIntByName(json, "win") != null) {
                    entry.put("win", ResponUtil.getJsonIntByName(json, "win").intValue());
                } else {
                    entry.put("win", 0);
                }
            } catch (Exception e) {
            }
            try {
                entry.put("order_of_arrival", ResponUtil.getJsonIntByName(json, "orderOfArrival") != null ? ResponUtil.getJsonIntByName(json, "orderOfArrival") : 0);
            } catch (Exception e) {
            }
            try {
                entry.put("studentid", ResponUtil.getJsonStringByName(json, "studentId") != null ? ResponUtil.getJsonStringByName(json, "studentId") : "");
            } catch (Exception e) {
            }
            try {
                entry.put("star", 0);
            } catch (Exception e) {
            }


            ATTEND_STATE st_new = ATTEND_STATE.valueOf(entry.getString("attend_status"));
            ATTEND_ENTRY_STATE st_entry = st_new.getStatusEntry();
            // The complete status is worked out from the status the entry had before this method
            // changed anything.
            String stCompleteRe = ResponUtil.getCompleteStatus(st_new);

            // resubmit "1" means the server sent the answers back. The status becomes error2 of
            // the same letter group (the pending form when the entry was pending) and the entry
            // counts as closed.
            if (ResponUtil.getJsonStringByName(json, "resubmit") != null && ResponUtil.getJsonStringByName(json, "resubmit").equals("1")) {
                //差し戻し
                String stPostSt = ResponUtil.getJsonStringByName(entry, "attend_status");
                if (st_entry == ATTEND_ENTRY_STATE.TYPE_PENDING) {
                    if (stPostSt.startsWith("B")) {
                        entry.put("attend_status", ATTEND_STATE.B_pending_error2.getStatusCode());
                    } else if (stPostSt.startsWith("P")) {
                        entry.put("attend_status", ATTEND_STATE.P_pending_error2.getStatusCode());
                    }
                } else {
                    if (stPostSt.startsWith("B")) {
                        entry.put("attend_status", ATTEND_STATE.B_error2.getStatusCode());
                    } else if (stPostSt.startsWith("P")) {
                        entry.put("attend_status", ATTEND_STATE.P_error2.getStatusCode());
                    }
                }
                APP.dbmUpdateAttendLog(entry);
                postAttendRequestError();
                return;
            }

            // A non-zero closed time means the session has closed, so the entry is late if its
            // time is after the closing time. Example: posted 200 and closed 150 gives error3 and
            // a closed count; posted 150 and closed 200 gives complete.
            if (ResponUtil.getJsonLongByName(json, "closed") != null && ResponUtil.getJsonLongByName(json, "closed") != 0) {
                //closed check

                boolean check_complete = false;
                boolean is_trial = false;

                debug("closed=" + ResponUtil.getJsonLongByName(json, "closed"));
                if (st_entry == ATTEND_ENTRY_STATE.TYPE_PENDING || st_entry == ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR) {
                    debug("attend_status=" + st_entry.getEntryCode());

                    // Pending and pending-error entries are checked by their posted time. A
                    // missing time reads as 0, so it is never later than the closing time.
                    long pstT = ResponUtil.getJsonLongByName(json, "posted") != null ? ResponUtil.getJsonLongByName(json, "posted") : 0;
                    long clsT = ResponUtil.getJsonLongByName(json, "closed") != null ? ResponUtil.getJsonLongByName(json, "closed") : 0;
                    if (pstT > clsT) {
                        //ng
                        debug("posted > closed");
                        if (st_new.getStatusCode().startsWith("N")) {
                            entry.put("attend_status", ATTEND_STATE.N_pending_error3.getStatusCode());
                        } else if (st_new.getStatusCode().startsWith("B")) {
                            entry.put("attend_status", ATTEND_STATE.B_pending_error3.getStatusCode());
                        } else if (st_new.getStatusCode().startsWith("P")) {
                            entry.put("attend_status", ATTEND_STATE.P_pending_error3.getStatusCode());
                        }

                        if (ResponUtil.isTrial(entry)) {
                            APP.dbmDeleteAttendLog(entry);
                        } else {
                            APP.dbmUpdateAttendLog(entry);
                        }
                        postAttendRequestClosed();
                        return;
                    } else {
                        //ok
                        debug("posted <= closed");
                        check_complete = true;
                        is_trial = ResponUtil.isTrial(entry);
                    }

                } else {
                    debug("attend_status=" + st_entry.getEntryCode());

                    // Other entries are checked by their accepted time, with the same 0 default.
                    long acpT = ResponUtil.getJsonLongByName(json, "accepted") != null ? ResponUtil.getJsonLongByName(json, "accepted") : 0;
                    long clsT = ResponUtil.getJsonLongByName(json, "closed") != null ? ResponUtil.getJsonLongByName(json, "closed") : 0;
                    if (acpT > clsT) {
                        //ng
                        debug("accepted > closed");
                        if (st_new.getStatusCode().startsWith("N")) {
                            entry.put("attend_status", ATTEND_STATE.N_pending_error3.getStatusCode());
                        } else if (st_new.getStatusCode().startsWith("B")) {
                            entry.put("attend_status", ATTEND_STATE.B_pending_error3.getStatusCode());
                        } else if (st_new.getStatusCode().startsWith("P")) {
                            entry.put("attend_status", ATTEND_STATE.P_pending_error3.getStatusCode());
                        }

                        if (ResponUtil.isTrial(entry)) {
                            APP.dbmDeleteAttendLog(entry);
                        } else {
                            APP.dbmUpdateAttendLog(entry);
                        }
                        postAttendRequestClosed();
                        return;
                    } else {
                        //ok
                        debug("accepted <= closed");
                        check_complete = true;
                        is_trial = ResponUtil.getJsonStringByName(entry, "trial").equals("1");
                    }
                }

                // Reached only on the on-time paths, because both late branches return. Trial
                // entries are deleted; others get the complete status, are saved and go to
                // logSaveGPCard.
                if (check_complete) {
                    if (is_trial) {
                        APP.dbmDeleteAttendLog(entry);
                    } else {
                        entry.put("attend_status", stCompleteRe);
                        APP.dbmUpdateAttendLog(entry);
                        logSaveGPCard(json, entry); //GPcard
                    }
                    if (preparedEntityCnt > 0) preparedEntityCnt--;
                    postAttendOk++;
                    refreshRequest();
                    return;
                }

            } else {
                //closed=0
                debug("Closed=0");
                //送信済成功
                if (ResponUtil.isTrial(entry)) {
                    // No closed time, or a zero one, means the post counts as sent: trial entries
                    // are removed, and other entries are marked complete and go to logSaveGPCard.
                    APP.dbmDeleteAttendLog(entry);
                } else {
                    entry.put("attend_status", stCompleteRe);
                    APP.dbmUpdateAttendLog(entry);
                    logSaveGPCard(json, entry); //GPcard
                }

                if (preparedEntityCnt > 0) preparedEntityCnt--;
                postAttendOk++;
                refreshRequest();
                return;
            }

        } catch (Exception e) {
            postAttendRequestErrorOther();
            debug("onPostSuccess error=" + e);
        }
    }

    ;

    /**
     * Shared finish for closed and rejected posts: one fewer entry in flight, one more closed,
     * then refreshRequest.
     */
    private void postAttendRequestClosed() {
        if (preparedEntityCnt > 0) preparedEntityCnt--;
        postAttendClosed++;
        refreshRequest();
    }

    ;

    private void postAttendRequestError() {
        postAttendRequestClosed();//総数集計のみ
    }

    ;

    private void postAttendRequestErrorOther() {
        preparedAttendRequestErrorOther();//総数集計のみ
    }

    ;

    /**
     * Called after each entry finishes; it acts only when none are left in flight. It reloads the
     * list, runs the card-log step and shows one dialog. A lock shows a dialog for the first code
     * (1 temporary, 2 permanent, 3 brute force, any other code none). Otherwise the ok and closed
     * summary is shown, or the error dialog when neither count is above 0.
     */
    public void refreshRequest() {
        debug2("refreshRequest [" + preparedEntityCnt + "/" + preparedEntityCntBase + "]");
        if (preparedEntityCnt <= 0) {
            preparedEntityCnt = 0;

            reloadListView();

            updateCardLog();

            //通知
            debug("refreshRequest OK.");
            if (postAttendLock > 0) {

                //ブルートフォース
                if (postAttendLockStatusList.size() > 0) {
                    // Only the first stored code chooses the dialog; the codes were stored with
                    // Integer.toString, so they parse back.
                    int postAttendLockStatus = Integer.parseInt(postAttendLockStatusList.get(0));
                    if (postAttendLockStatus == 1) {
                        showDialog(TAB, getText(R.string.dialog_msg_lock_delaytransmitt_temporary_title).toString(), getText(R.string.dialog_msg_lock_delaytransmitt_temporary).toString(), getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_NULL);
                    } else if (postAttendLockStatus == 2) {
                        showDialog(TAB, getText(R.string.dialog_msg_lock_delaytransmitt_permanent_title).toString(), getText(R.string.dialog_msg_lock_delaytransmitt_permanent).toString(), getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_NULL);
                    } else if (postAttendLockStatus == 3) {
                        showDialog(TAB, getText(R.string.dialog_msg_bruteforceattack_title).toString(), getText(R.string.dialog_msg_bruteforceattack).toString(), getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_NULL);
                    }
                }
                return;
            }

            if (postAttendOk > 0 || postAttendClosed > 0) {
                String msg = null;
                if (postAttendOk > 0) {
                    // replaceAll treats "%" as a pattern that matches the literal character, so
                    // every "%" in the string becomes the count.
                    msg = getText(R.string.s_log_sent_ok).toString().replaceAll("%", Integer.toString(postAttendOk));
                }

                if (postAttendClosed > 0) {
                    if (msg != null) msg += "\n";
                    else msg = "";
                    msg += getText(R.string.s_log_sent_closed).toString().replaceAll("%", Integer.toString(postAttendClosed));
                }
                // When errors occurred too, the summary dialog carries a request number that makes
                // onMyDialog2Succeeded show the error count next. Example: 2 ok, 1 closed and 1
                // error give a two-line summary followed by an error dialog with 1.
                if (postAttendError > 0) {
                    //エラーメッセージは個別で
                    showDialog(TAB, getText(R.string.s_log_sent_ok_title).toString(), msg, getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_LOG_SEND_ERROR_MESSAGE);
                } else {
                    showDialog(TAB, getText(R.string.s_log_sent_ok_title).toString(), msg, getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_NULL);
                }
            } else {
                String msg = getText(R.string.s_log_sent_error).toString();
                showDialog(TAB, getText(R.string.s_log_sent_error_title).toString(), msg.replaceAll("%", Integer.toString(postAttendError)), getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_NULL);
            }
        }
    }

    /**
     * Rebuilds the adapter from a fresh database read of every entry, not only the read ones. The
     * rows are sorted by status group and drafts are ordered newest first; where a row matches an
     * entry of the old list by card id, the missing fields are filled from the old entry. The
     * result becomes entityList.
     */
    private void reloadListView() {
        ArrayList<JSONObject> entityList_WK = APP.dbmGetAttendLogList(true);
        adp.clear();
        adp.notifyDataSetChanged();

        try {

            // Old entries are indexed by card id; empty ids are skipped, and when an id repeats
            // the later entry wins.
            HashMap<String, JSONObject> baf = new HashMap<String, JSONObject>();
            if (entityList != null) {
                for (int i = 0; i < entityList.size(); i++) {
                    JSONObject entry = entityList.get(i);

                    String id = ResponUtil.getJsonStringByName(entry, "cardId");
                    if (id != null && id.length() > 0) {
                        baf.put(id, entry);
                    }
                }
            }
            sortLogs(entityList_WK);
            //下書き同士は入力日時の新しい順にする
            for (int i = 0; i < entityList_WK.size() - 1; i++) {
                // Ordering pass over the drafts: each draft at i is swapped with any later draft
                // that has a newer entered time, and entry then follows the new value at i.
                // Example: entered 5, 9, 7 becomes 9, 5, 7 and then 9, 7, 5.
                JSONObject entry = entityList_WK.get(i);
                ATTEND_STATE stNew = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(entry, "attend_status"));
                ATTEND_ENTRY_STATE stNewEntry = stNew != null ? stNew.getStatusEntry() : null;

                if (stNewEntry != null && stNewEntry == ATTEND_ENTRY_STATE.TYPE_DRAFT) {
                    for (int j = i + 1; j < entityList_WK.size(); j++) {
                        JSONObject entry2 = entityList_WK.get(j);
                        ATTEND_STATE stNew2 = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(entry2, "attend_status"));
                        ATTEND_ENTRY_STATE stNewEntry2 = stNew2 != null ? stNew2.getStatusEntry() : null;

                        if (stNewEntry2 != null && stNewEntry2 == ATTEND_ENTRY_STATE.TYPE_DRAFT) {
                            // The entered value is parsed as a long; a missing or non-numeric
                            // value throws, and the outer catch ends the reload.
                            long ten = Long.parseLong(ResponUtil.getJsonStringByName(entry, "entered").toString());
                            long ten2 = Long.parseLong(ResponUtil.getJsonStringByName(entry2, "entered").toString());
                            Log.d("", i + ":" + ten + ",  " + j + ":" + ten2);
                            if (ten < ten2) {
                                Log.d("", "****" + entry);
                                Log.d("", "****" + entry2);
                                entityList_WK.set(i, entry2);
                                entityList_WK.set(j, entry);
                                entry = entry2;
                            }
                        }
                    }
                }
            }


            //単純追加
            for (int i = 0; i < entityList_WK.size(); i++) {

                JSONObject entry = entityList_WK.get(i);
                String attend_num = ResponUtil.getJsonStringByName(entry, "cardId");

                debug("reloadListView add[" + i + "] attend_num=" + attend_num + " cardId=" + ResponUtil.getJsonStringByName(entry, "cardId"));
                // The status, validUntil and answers_count are filled only when the database row
                // lacks them. The test on the row is true whether or not the key exists, so any
                // non-null log or authorized value of the old entry replaces the database one.
                if (attend_num != null && baf.containsKey(attend_num)) {
                    JSONObject orig = baf.get(attend_num);
                    if (ResponUtil.getJsonStringByName(entry, "attend_status") == null && ResponUtil.getJsonStringByName(orig, "attend_status") != null)
                        entry.put("attend_status", ResponUtil.getJsonStringByName(orig, "attend_status"));
                    if ((entry.has("log") || entry.isNull("log")) && orig.has("log") && !orig.isNull("log"))
                        entry.put("log", orig.getJSONObject("log"));
                    if ((entry.has("authorized") || entry.isNull("authorized")) && orig.has("authorized") && !orig.isNull("authorized"))
                        entry.put("authorized", orig.getJSONArray("authorized"));

                    if (ResponUtil.getJsonStringByName(entry, "validUntil") == null && ResponUtil.getJsonStringByName(orig, "validUntil") != null)
                        entry.put("validUntil", ResponUtil.getJsonStringByName(orig, "validUntil"));

                    if (ResponUtil.getJsonStringByName(entry, "answers_count") == null && ResponUtil.getJsonStringByName(orig, "answers_count") != null)
                        entry.put("answers_count", ResponUtil.getJsonStringByName(orig, "answers_count"));

                }
                AttendLogItem item = new AttendLogItem(entry, false);

                adp.add(item);
            }

            // The merged list replaces entityList; attendListReadCount is left unchanged, so the
            // next refreshListView shows only the rows read so far.
            entityList = entityList_WK;

            View no_card = rootView.findViewById(R.id.no_card);
            if (no_card != null) {
                if (entityList != null && entityList.size() > 0) {
                    no_card.setVisibility(View.INVISIBLE);
                } else {
                    no_card.setVisibility(View.VISIBLE);
                }
            }

            adp.notifyDataSetChanged();

            // Posted so the list redraws and the send button updates after the adapter change has
            // been laid out.
            listview.post(new Runnable() {
                @Override
                public void run() {
                    listview.invalidate();

                    if (btnPreparedSend != null) {
                        if (checkPreparedPost()) {
                            btnPreparedSend.setVisibility(View.VISIBLE);
                        } else {
                            btnPreparedSend.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        } catch (Exception e) {
            debug("reloadListView listview set error e=" + e);
        }
    }


    /**
     * Shows only the first attendListReadCount entries and counts the drafts and pending entries
     * among them into the shared badge count. Example: a read count of 10 with 25 entries shows 10
     * rows. After the rows are drawn, the send button and the options menu are updated.
     */
    private void refreshListView() {
        // Item taps are locked for 500 ms while the adapter is rebuilt.
        TAB.setTapTime(500);
        debug2(attendListReadCount + "," + attendListReadCount_END);

        adp.clear();
        adp.notifyDataSetChanged();

        try {
            SharedData.mAttendLogBadgeCount = 0;
            for (int i = 0; i < attendListReadCount; i++) {
                debug2("set data..." + i);
                if (i >= entityList.size()) break;

                JSONObject entry = entityList.get(i);

                try {
                    // A status that does not parse leaves the badge count unchanged, but the row
                    // is still added.
                    ATTEND_STATE st = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(entry, "attend_status"));
                    if (st != null) {
                        ATTEND_ENTRY_STATE stENTRY = st.getStatusEntry();

                        if (stENTRY == ATTEND_ENTRY_STATE.TYPE_DRAFT || stENTRY == ATTEND_ENTRY_STATE.TYPE_PENDING) {
                            SharedData.mAttendLogBadgeCount++;
                        }
                    }
                } catch (Exception ee) {
                    debug2("set error..." + ee);
                }

                AttendLogItem item = new AttendLogItem(entry, false);

                adp.add(item);

            }

            adp.notifyDataSetChanged();

            listview.post(new Runnable() {
                @Override
                public void run() {
                    listview.invalidate();

                    if (btnPreparedSend != null) {
                        if (checkPreparedPost()) {
                            btnPreparedSend.setVisibility(View.VISIBLE);
                        } else {
                            btnPreparedSend.setVisibility(View.INVISIBLE);
                        }
                    }
                    TAB.invalidateOptionsMenu();
                }
            });
        } catch (Exception e) {
            debug2("refreshListView listview set error e=" + e);
        }
    }

    /**
     * Sorts in place by status group in ascending rank: no entry type -1, sent and other types 0,
     * pending 1, draft 2. Drafts therefore end last, and because Collections.sort is stable,
     * entries of the same rank keep their database order.
     */
    private void sortLogs(ArrayList<JSONObject> list) {
        //Sort
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                JSONObject a1 = (JSONObject) o1;
                JSONObject a2 = (JSONObject) o2;

                try {
                    // ATTEND_STATE.valueOf throws on a missing or unknown status; the catch then
                    // treats the pair as equal.
                    ATTEND_STATE a1st = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(a1, "attend_status"));
                    ATTEND_STATE a2st = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(a2, "attend_status"));

                    ATTEND_ENTRY_STATE a1e = a1st != null ? a1st.getStatusEntry() : null;
                    ATTEND_ENTRY_STATE a2e = a2st != null ? a2st.getStatusEntry() : null;


                    long ant1;
                    long ant2;

                    if (a1e != null && a1e == ATTEND_ENTRY_STATE.TYPE_DRAFT) ant1 = 2;
                    else if (a1e != null && a1e == ATTEND_ENTRY_STATE.TYPE_PENDING) ant1 = 1;
                    else if (a1e != null) ant1 = 0; //送信済
                    else ant1 = -1;//error
                    if (a2e != null && a2e == ATTEND_ENTRY_STATE.TYPE_DRAFT) ant2 = 2;
                    else if (a2e != null && a2e == ATTEND_ENTRY_STATE.TYPE_PENDING) ant2 = 1;
                    else if (a2e != null) ant2 = 0; //送信済
                    else ant2 = -1;//error


                    // Returns the sign of the rank difference, so lower ranks come first.
                    if (ant1 > ant2) return 1;
                    else if (ant1 < ant2) return -1;
                    else {
                        return 0;  //same
                    }

                } catch (Exception e) {
                    debug("sortLogs error e=" + e);
                    return 0;
                }

            }
        });
    }

    /**
     * Both debug helpers write to the log only when SharedData.DEBUG is set.
     */
    private static void debug(String msg) {
        if (SharedData.DEBUG) {
            Log.d("Respon AttendLog", msg);
        }
    }

    private static void debug2(String msg) {
        if (SharedData.DEBUG) {
            Log.d("Respon AttendLog", msg);
        }
    }

    ;

    /**
     * Called with scroll values once the fragment is registered on the list through
     * setParentAttendLogFragment. Only a positive scrollY, meaning a pull past the end, fetches
     * the next page, at most once a second, and taps are locked for 5000 ms. The spinner opens
     * only when the request was sent and the update flag is still set.
     */
    public void getOverScrolled(int scrollX, int scrollY,
                                boolean clampedX, boolean clampedY) {
        if (scrollY > 0 && readTime < System.currentTimeMillis()) {
            readTime = System.currentTimeMillis() + 1000;

            TAB.setTapTime(5000);
            boolean res = updateAttendList(10);
            if (res && SharedData.apiBahamaGetAttendCardUpdateF)
                openLoading();
        }
    }

    /**
     * loading is used for page fetches started by over-scroll; calls made while it is null are
     * ignored.
     */
    private void openLoading() {
        debug("openLoading");
        if (loading != null)
            loading.show(CustomLoadingDialog.MESSAGE_LOADING);
    }

    private void closeLoading() {
        debug("closeLoading");
        if (loading != null)
            loading.dismiss();
    }

    /**
     * loading2 covers card-log fetches and syncs; its cancel and message-tap handlers set the
     * sync-cancel flag.
     */
    private void openLoading2() {
        debug("openLoading");
        if (loading2 != null)
            loading2.show(CustomLoadingDialog.MESSAGE_LOADING);
    }

    private void closeLoading2() {
        debug("closeLoading");
        if (loading2 != null)
            loading2.dismiss();
    }

    /**
     * First sync step: sends the entries without a card id (null or "0") from syncEntityListCnt
     * onward for a card update. Either callback then checks the cancel flag: when cancelled it
     * reloads the list and fetches the first page, otherwise it starts the log sync. With nothing
     * to send it goes straight to startSync; when the request could not be sent it returns early
     * and no log sync starts.
     */
    private boolean updateAttendList_SYNC() {

        boolean res = false;
        try {
            if (attendListReadF == true) return false;
            if (attendSyncReadF == true) return false;
            attendSyncReadF2 = false;

            debug2("updateAttendList() .start");

            HttpHandler also_ok = new HttpHandler() {
                @Override
                public void onCompleted(String res) {

                    attendSyncReadF = false;
                    try {
                        Log.d("", "sync end");

                        if (SharedData.attendSyncCancelF == true) {
                            Log.d("", "sync end cancel");
                            TAB.setTapTime(5000);
                            SharedData.attendSyncCancelF = false;
                            attendSyncReadF = false;
                            closeLoading2();
                            if (SharedData.mAttendEntityReadBuff != null)
                                SharedData.mAttendEntityReadBuff.clear();
                            setLayout_AttendLogCard();
                            updateAttendList(10);
                            setActionBar(layoutId);

                        } else {
                            Log.d("", "sync end ok");
                            attendSyncReadF2 = true;
                            startSync();
                        }

                    } catch (Exception e) {
                        attendSyncReadF = false;
                        closeLoading2();
                    }
                }

                ;

                @Override
                public void onFailed(String error) {
                    attendSyncReadF = false;
                    try {
                        debug2("sync end");

                        if (SharedData.attendSyncCancelF == true) {
                            debug2("sync end cancel");
                            TAB.setTapTime(5000);
                            SharedData.attendSyncCancelF = false;
                            attendSyncReadF = false;
                            closeLoading2();
                            if (SharedData.mAttendEntityReadBuff != null)
                                SharedData.mAttendEntityReadBuff.clear();
                            setLayout_AttendLogCard();
                            updateAttendList(10);
                            setActionBar(layoutId);

                        } else {
                            debug2("sync end ok");
                            attendSyncReadF2 = true;
                            startSync();
                        }
                    } catch (Exception e) {
                        attendSyncReadF = false;
                        closeLoading2();
                    }
                }

            };

            entityList_TEMP.clear();

            int entitySize = 0;
            // An automatic sync can run before any list exists, so the list is read from the
            // database here, unsorted.
            if (entityList == null) entityList = APP.dbmGetAttendLogList(true);
            for (int i = syncEntityListCnt; i < entityList.size(); i++) {
                JSONObject entry = entityList.get(i);
                // getString throws when an entry has no cardId; the catch below then leaves res
                // false, so startSync runs and the remaining entries are not scanned.
                String cardId = entry.getString("cardId");
                boolean make = (cardId == null || cardId.equals("0")) ? true : false;
                if (make == true) {
                    entityList_TEMP.add(entry);
                    debug2("" + entry);
                    entitySize++;
                }
                // The scan index moves for every entry scanned, so a later call in the same sync
                // resumes after the last entry already checked.
                syncEntityListCnt++;
            }
            Log.d("", "sync file = " + entitySize);

            if (entitySize <= 0) {
                //No Check Data
            } else {
                attendSyncReadF = true;
                SharedData.attendSyncCancelF = false;

                res = APP.apiBahamaGetAttendCardUpdate(entityList_TEMP, also_ok);
                if (res == false) {
                    attendSyncReadF = false;
                    SharedData.attendSyncCancelF = false;
                    return res;
                } else {
                    // An automatic sync runs without the spinner.
                    if (autoSyncF == false)
                        openLoading2();
                }
            }

        } catch (Exception e) {
        }

        if (res == false) {
            startSync();
        }
        return res;
    }

    /**
     * Second sync step: runs the database card-data check, registers this fragment as the network
     * listener, and tries synclog_sub_LOSS first, then synclog. When a sync started, the sync
     * flags are set and the callbacks finish the work. When neither started, an automatic sync
     * ends here through autoSyncEND; a manual sync just clears its flag.
     */
    public void startSync() {
        //補正処理
        APP.SyncDBCardDataValidation();

        //cardid ない カードの同期も終わったのでcourseの同期
        APP.setNetworkCallbackListener(this);
        boolean res = APP.synclog_sub_LOSS();
        if (!res) {
            res = APP.synclog();
        }
        if (res) {
            if (autoSyncF == false)
                openLoading2();

            attendSyncReadF = true;
            attendSyncReadCnt = 0;
            SharedData.attendSyncCancelF = false;
        } else {
            //ログ同期の必要が無い・・・何もしない
            attendSyncReadF = false;
            if (autoSyncF == true) {
                autoSyncEND();

                autoSyncF = false;
            }
        }
    }

    @Override
    public void onMyDialog2Cancelled(int requestNumber, Bundle savedState) {
    }

    /**
     * Button press on the summary dialog opened with LOG_SEND_ERROR_MESSAGE; it shows the
     * error-count dialog for the same send pass.
     */
    @Override
    public void onMyDialog2Succeeded(int requestNumber, int which, Bundle savedState) {
        if (requestNumber != ASDialigRequestNumber.ASDIALOGREQ_NULL.ordinal()
                && requestNumber == ASDialigRequestNumber.ASDIALOGREQ_LOG_SEND_ERROR_MESSAGE.ordinal()) {
            //送信時結果
            String msg = getText(R.string.s_log_sent_error).toString();
            showDialog(TAB, getText(R.string.s_log_sent_error_title).toString(), msg.replaceAll("%", Integer.toString(postAttendError)), getText(R.string.dialog_btn_ok).toString(), null, ASDialigRequestNumber.ASDIALOGREQ_NULL);
        }
    }

    /**
     * Builds an ASDialogFragment with this fragment as its listener, so button presses come back
     * to onMyDialog2Succeeded with the request number's ordinal. A negative button is added only
     * when its label is given. Returns false when building the dialog throws.
     */
    private boolean showDialog(
            Context context, String title, String message, String btn_posi, String btn_nega,
            ASDialigRequestNumber requestNumber) {

        boolean res = false;
        try {
            if (btn_nega == null) {

                new ASDialogFragment.Builder(this)
                        .title(title)
                        .message(message)
                        .positive(btn_posi)
                        .setup(requestNumber.ordinal());
            } else {
                new ASDialogFragment.Builder(this)
                        .title(title)
                        .message(message)
                        .positive(btn_posi)
                        .negative(btn_nega)
                        .setup(requestNumber.ordinal());
            }
            res = true;
        } catch (Exception e) {

        }
        return res;
    }


    boolean TestReadFunc() {
        try {

            new HttpHandler() {
                @Override
                public void onCompleted(String res) {
                    try {
                        debug("updateAttendList complete");

                    } catch (Exception e) {
                        TestReadFuncEND();
                    }
                }

                ;

                @Override
                public void onFailed(String error) {
                    TestReadFuncEND();
                }

                ;
            };

            TestReadFuncEND();

        } catch (Exception e) {
            debug2("updateAttendList e=" + e);
        }
        return false;
    }

    void TestReadFuncRepeat() {

    }

    ;

    void TestReadFuncEND() {
    }

    ;

    /**
     * Fresh load: sets up the action bar, reads every entry from the database, resets the read
     * count, the fetch flags and the cancel flag, sorts and orders the drafts as in
     * reloadListView, and builds a new adapter holding all rows. It also wires the tap handler and
     * shows the send button when an entry is pending.
     */
    void setLayout_AttendLogCard() {
        setActionBar(layoutId);

        List<AttendLogItem> data = new ArrayList<AttendLogItem>();
        try {
            entityList = APP.dbmGetAttendLogList(true);

            attendListReadCount = 0;
            attendListDispCount = 0;
            entityList_TEMP.clear();
            attendListReadF = false;
            attendSyncReadF = false;
            SharedData.attendSyncCancelF = false;


            if (entityList != null) {
                sortLogs(entityList);
                //下書き同士は入力日時の新しい順にする
                for (int i = 0; i < entityList.size() - 1; i++) {
                    JSONObject entry = entityList.get(i);
                    ATTEND_STATE stNew = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(entry, "attend_status"));
                    ATTEND_ENTRY_STATE stNewEntry = stNew != null ? stNew.getStatusEntry() : null;

                    if (stNewEntry != null && stNewEntry == ATTEND_ENTRY_STATE.TYPE_DRAFT) {
                        for (int j = i + 1; j < entityList.size(); j++) {
                            JSONObject entry2 = entityList.get(j);
                            ATTEND_STATE stNew2 = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(entry2, "attend_status"));
                            ATTEND_ENTRY_STATE stNewEntry2 = stNew2 != null ? stNew2.getStatusEntry() : null;

                            if (stNewEntry2 != null && stNewEntry2 == ATTEND_ENTRY_STATE.TYPE_DRAFT) {
                                long ten = Long.parseLong(ResponUtil.getJsonStringByName(entry, "entered").toString());
                                long ten2 = Long.parseLong(ResponUtil.getJsonStringByName(entry2, "entered").toString());
                                Log.d("", i + ":" + ten + ",  " + j + ":" + ten2);
                                if (ten < ten2) {
                                    Log.d("", "****" + entry);
                                    Log.d("", "****" + entry2);
                                    entityList.set(i, entry2);
                                    entityList.set(j, entry);
                                    entry = entry2;
                                }
                            }
                        }
                    }
                }


                for (int i = 0; i < entityList.size(); i++) {
                    AttendLogItem item = new AttendLogItem(entityList.get(i), false);
                    data.add(item);
                }
            }

            View no_card = rootView.findViewById(R.id.no_card);
            if (no_card != null) {
                if (data.size() > 0) {
                    no_card.setVisibility(View.INVISIBLE);
                } else {
                    no_card.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            debug("listview set error e=" + e);
        }


        // The list view is looked up again on each build and given this fragment, so its
        // over-scroll calls reach getOverScrolled.
        listview = (BounceListView) rootView.findViewById(R.id.ListView);

        listview.setParentAttendLogFragment(this);

        if (listview != null) {
            adp = new AttendLogListviewAdapter(rootView.getContext(), R.layout.attend_log_item, data, TAB);
            listview.setAdapter(adp);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Taps are ignored while the tap lock is held, then locked for 1000 ms. The tapped
                // card's log is fetched and the detail screen opens after the reply. A failed
                // request opens it without the log; a reply that cannot be parsed, or one without
                // a status, leaves the list shown.
                public void onItemClick(
                        final AdapterView parent, final View view, final int position, final long id) {

                    //onClick
                    if (TAB.checkTapTime() == true) return;
                    TAB.setTapTime(1000);

                    HttpHandler also_ok = new HttpHandler() {
                        @Override
                        public void onCompleted(String res) {
                            try {
                                JSONObject json = new JSONObject(res);
                                String emsg = APP.jsonStatusCheck(json);
                                if (emsg == null && json.getString("status") != null && json.getString("status").equals("ok")) {
                                    try {
                                        JSONArray carr = json.getJSONArray("card");
                                        cardLogData = carr.getJSONObject(0);
                                    } catch (Exception e) {

                                    }
                                }
                            } catch (Exception e) {
                                // unreadable response: stay on the list
                                return;
                            }

                            jumpLogInfoCard(parent, view, position, id);
                        }

                        ;

                        @Override
                        public void onFailed(String error) {

                            jumpLogInfoCard(parent, view, position, id);
                        }
                    };

                    cardLogData = null;
                    AttendLogItem item = (AttendLogItem) parent.getItemAtPosition(position);
                    String cardid = item.getStringByName("cardId");
                    APP.apiBahamaGetCardLog(cardid, also_ok);

                }
            });
            listview.setFocusable(true);

            // The button is looked up here when setActionBar has not yet set it.
            if (checkPreparedPost()) {
                if(btnPreparedSend == null) btnPreparedSend = (Button) TAB.findViewById(R.id.btnActionSend);
                btnPreparedSend.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Publishes the tapped entity and the full list through SharedData, merges the fetched log
     * into the entity, and picks a screen from the card type of the attend number. Types 1 and 7
     * always open the type-1 detail. Types 2, 3, 4 and 6 open a detail fragment only for pending,
     * pending-error, complete or error entries, and start AttendEntityActivity for any other
     * status. Other types open nothing.
     */
    public void jumpLogInfoCard(AdapterView<?> parent, View view, int position, long id) {
        view.getBackground();
        AttendLogItem item = (AttendLogItem) parent.getItemAtPosition(position);
        debug("Test onItemClick" + position + " attend_num=" + item.getStringByName("attend_number") + " cardId=" + item.getStringByName("cardId"));

        SharedData.mAttendEntity = item.getEntity();//開くやつ
        SharedData.mAttendLogList = entityList;
        SharedData.mAttendEntityBaf = null;
        try {
            if (cardLogData != null && cardLogData.has("log") && !cardLogData.isNull("log")) {
                SharedData.mAttendEntity.put("log", cardLogData.getJSONObject("log"));
            }
        } catch (Exception ee) {
            Log.d("", "loglog_err");
        }

        SharedData.mPlayerOpenPublic = false;

        int cardType = ResponUtil.getCardTypeNumber(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_number"));
        if (cardType == 1 || cardType == 7) {
            SharedData.mAttendEntityReadCount = attendListReadCount;
            TAB.openFragment(R.layout.fragment_attend_info_type1);
            return;
        }

        if (cardType == 2) {
            ATTEND_STATE st = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_status"));
            if (st != null) {
                ATTEND_ENTRY_STATE stENTRY = st.getStatusEntry();
                if (stENTRY == ATTEND_ENTRY_STATE.TYPE_PENDING || stENTRY == ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR || stENTRY == ATTEND_ENTRY_STATE.TYPE_COMPLETE || stENTRY == ATTEND_ENTRY_STATE.TYPE_ERROR) {
                    SharedData.mAttendEntityReadCount = attendListReadCount;
                    TAB.openFragment(R.layout.fragment_attend_info_type2);
                } else {
                    Intent intent = new Intent(TAB, AttendEntityActivity.class);
                    intent.putExtra("fid", 0);
                    TAB.startActivity(intent);
                }
            }
            return;
        }
        // Types 3, 4 and 6 use the multi-choice layout when any question is a checkbox, as
        // getCardTypeEX reports.
        if (cardType == 3 || cardType == 6 || cardType == 4) {
            ATTEND_STATE st = ATTEND_STATE.valueOf(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_status"));
            if (st != null) {
                ATTEND_ENTRY_STATE stENTRY = st.getStatusEntry();
                if (stENTRY == ATTEND_ENTRY_STATE.TYPE_PENDING || stENTRY == ATTEND_ENTRY_STATE.TYPE_PENDING_ERROR || stENTRY == ATTEND_ENTRY_STATE.TYPE_COMPLETE || stENTRY == ATTEND_ENTRY_STATE.TYPE_ERROR) {
                    SharedData.mAttendEntityReadCount = attendListReadCount;
                    if (getCardTypeEX() == 1) {
                        TAB.openFragment(R.layout.fragment_attend_info_type3_multi);
                    } else {
                        TAB.openFragment(R.layout.fragment_attend_info_type3);
                    }
                } else {
                    Intent intent = new Intent(TAB, AttendEntityActivity.class);
                    intent.putExtra("fid", 0);
                    TAB.startActivity(intent);
                }
            }
            return;
        }
    }

    /**
     * Rebuild for the restore path: builds the adapter from the retained entityList as it stands,
     * with no database read or sorting. The tap handling matches setLayout_AttendLogCard.
     */
    void setLayout_AttendLogCard2() {
        List<AttendLogItem> data = new ArrayList<AttendLogItem>();
        try {
            for (int i = 0; i < entityList.size(); i++) {
                AttendLogItem item = new AttendLogItem(entityList.get(i), false);
                data.add(item);
            }

            View no_card = rootView.findViewById(R.id.no_card);
            if (no_card != null) {
                if (data.size() > 0) {
                    no_card.setVisibility(View.INVISIBLE);
                } else {
                    no_card.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            debug("listview set error e=" + e);
        }


        listview = (BounceListView) rootView.findViewById(R.id.ListView);

        listview.setParentAttendLogFragment(this);

        if (listview != null) {
            adp = new AttendLogListviewAdapter(rootView.getContext(), R.layout.attend_log_item, data, TAB);
            listview.setAdapter(adp);
            // Same tap handling as in setLayout_AttendLogCard: a tap lock, a card-log fetch, then
            // jumpLogInfoCard.
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(
                        final AdapterView parent, final View view, final int position, final long id) {

                    //onClick
                    if (TAB.checkTapTime() == true) return;
                    TAB.setTapTime(1000);

                    HttpHandler also_ok = new HttpHandler() {
                        @Override
                        public void onCompleted(String res) {
                            try {
                                JSONObject json = new JSONObject(res);
                                String emsg = APP.jsonStatusCheck(json);
                                if (emsg == null && json.getString("status") != null && json.getString("status").equals("ok")) {
                                    try {
                                        JSONArray carr = json.getJSONArray("card");
                                        cardLogData = carr.getJSONObject(0);
                                        Log.d("", "log_log : " + cardLogData);
                                    } catch (Exception e) {

                                    }
                                }
                            } catch (Exception e) {
                                // unreadable response: stay on the list
                                return;
                            }

                            jumpLogInfoCard(parent, view, position, id);
                        }

                        ;

                        @Override
                        public void onFailed(String error) {

                            jumpLogInfoCard(parent, view, position, id);
                        }
                    };

                    cardLogData = null;
                    AttendLogItem item = (AttendLogItem) parent.getItemAtPosition(position);
                    String cardid = item.getStringByName("cardId");
                    APP.apiBahamaGetCardLog(cardid, also_ok);

                }
            });
            listview.setFocusable(true);

            if (checkPreparedPost()) {
                if(btnPreparedSend == null) btnPreparedSend = (Button) TAB.findViewById(R.id.btnActionSend);
                btnPreparedSend.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Card type of the shared entity, worked out from its attend number; 0 when the lookup throws.
     */
    public int getCardType() {
        int cardTypeInt = 0;
        try {
            String studentId = ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "attend_number");
            cardTypeInt = ResponUtil.getCardTypeNumber(studentId);
        } catch (Exception e) {
        }
        return cardTypeInt;
    }

    /**
     * Returns 1 when the shared entity is not type 1 and any question with a non-null choice is a
     * checkbox, and 0 otherwise or on any exception. getChoiceType reports checkboxes only for
     * types 3, 4 and 6.
     */
    public int getCardTypeEX() {
        int ret = 0;
        try {
            int cardType = getCardType();
            if (cardType != 1) {
                JSONObject question = null;
                if (SharedData.mAttendEntity.has("questions") && !SharedData.mAttendEntity.isNull("questions")) {
                    question = SharedData.mAttendEntity.getJSONObject("questions");
                }
                if (question != null) {
                    for (int i = 0; i < question.names().length(); i++) {
                        String idx = question.names().getString(i);
                        if (idx != null) {
                            JSONObject item = question.getJSONObject(idx);
                            if (item != null && !item.isNull("choice")) {
                                int type = getChoiceType(item);
                                if (type == 1) return 1;
                            }
                        }
                    }
                }
            }
        } catch (Exception ee) {
        }
        return ret;
    }

    /**
     * Returns 1 only for a question of type "checkbox" on a card of type 3, 4 or 6; 0 otherwise.
     */
    public int getChoiceType(JSONObject question) {
        int cardType = getCardType();
        //type checkbox
        if (cardType == 3 || cardType == 6 || cardType == 4) {
            if (!question.isNull("type")) {
                try {
                    String checkboxInt = question.getString("type");
                    if (checkboxInt.equals("checkbox")) {
                        return 1;
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                }
            }
        }
        return 0;
    }

    /**
     * Same as getCardType, but for the given entity instead of the shared one.
     */
    public int getCardTypeB(JSONObject entity) {
        int cardTypeInt = 0;
        try {
            String studentId = ResponUtil.getJsonStringByName(entity, "attend_number");
            cardTypeInt = ResponUtil.getCardTypeNumber(studentId);
        } catch (Exception e) {
        }
        return cardTypeInt;
    }

    /**
     * Checkbox test with no card-type condition; it returns 0 when the type is missing or cannot
     * be read.
     */
    public int getChoiceTypeB(JSONObject question) {
        //type checkbox
        if (!question.isNull("type")) {
            try {
                String checkboxInt = question.getString("type");
                if (checkboxInt.equals("checkbox")) {
                    return 1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Returns a copy of the entity ready to send. For card types 3, 4 and 6, the first answer pair
     * whose key matches a checkbox question gets "j" added to its key. Example: question "q2" and
     * answers [["q2","a"],["q1","b"]] become [["q2j","a"],["q1","b"]]. If the copy fails the
     * original is returned; an exception part-way returns the copy as changed so far.
     */
    public JSONObject setAnswerJ(JSONObject _entity) {
        JSONObject _entity2 = _entity;
        try {
            _entity2 = new JSONObject(_entity.toString());
        } catch (Exception e) {
            return _entity2;
        }
        try {
            JSONArray _answerArray = _entity2.getJSONArray("answers");

            Log.d("", "_entity2 = " + _entity2);
            Log.d("", "_entity2 = " + _answerArray);

            int cardType = getCardTypeB(_entity2);
            boolean sendJUter = false;

            if (cardType == 3 || cardType == 6 || cardType == 4) {
                JSONObject _questions = _entity2.getJSONObject("questions");
                if (_questions != null) {
                    for (int i = 0; i < _questions.names().length(); i++) {
                        String idx = _questions.names().getString(i);
                        if (idx != null) {
                            JSONObject item = _questions.getJSONObject(idx);
                            if (item != null && !item.isNull("choice")) {
                                int type = getChoiceTypeB(item);
                                if (type == 1) {
                                    Log.d("", "choice " + i + "," + idx);

                                    // Only the first matching answer for each question is renamed,
                                    // because the loop breaks after a match; pairs shorter than
                                    // two items are skipped.
                                    for (int j = 0; j < _answerArray.length(); j++) {
                                        JSONArray answerItem = _answerArray.getJSONArray(j);
                                        if (answerItem != null && answerItem.length() >= 2) {
                                            Log.d("", "  chk=" + answerItem.get(0));
                                            if (answerItem.get(0).toString().equals(idx)) {
                                                // checkbox answers are keyed with a "j" suffix
                                                answerItem.put(0, idx + "j");
                                                _answerArray.put(j, answerItem);
                                                sendJUter = true;
                                                Log.d("", "    hit=" + answerItem);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (sendJUter) _entity2.put("answers", _answerArray);

            Log.d("", "_entity2 = " + _entity2);
            return _entity2;
        } catch (Exception e) {
        }
        return _entity2;
    }

    /**
     * For card types 1 and 7 with a positive arrival order in the reply, saves the card through
     * saveGPCard and re-reads the three medal counts for indexes 0 to 2. Any other case, or an
     * exception, changes nothing.
     */
    public void logSaveGPCard(JSONObject json, JSONObject entry) {
        try {
            Log.d("", "baseEntry=" + entry);
            Log.d("", "_resEntry=" + json);

            int cardType = ResponUtil.getCardTypeNumber(ResponUtil.getJsonStringByName(entry, "attend_number"));
            Log.d("", "__cardType = " + cardType);

            if (cardType == 1 || cardType == 7) {
                //レスポンスからorderOfArrival
                int orderOfArrival = ResponUtil.getJsonIntByName(json, "orderOfArrival") != null ? ResponUtil.getJsonIntByName(json, "orderOfArrival") : 0;

                if (orderOfArrival > 0) {
                    APP.saveGPCard(entry, entry, orderOfArrival);
                    SharedData.mGP_medal_count1 = APP.getGPMedalCount(0);
                    SharedData.mGP_medal_count2 = APP.getGPMedalCount(1);
                    SharedData.mGP_medal_count3 = APP.getGPMedalCount(2);
                }
            }
        } catch (Exception exception) {

        }
    }

    /**
     * True for the fifteen error states listed: error1 to error3 in the N pending, B, B pending, P
     * and P pending groups. Entries in these states are the ones reported by sendNGCard.
     */
    public boolean checkErrorStatus(ATTEND_STATE st) {
        return (st == ATTEND_STATE.N_pending_error1 || st == ATTEND_STATE.N_pending_error2 || st == ATTEND_STATE.N_pending_error3
                || st == ATTEND_STATE.B_error1 || st == ATTEND_STATE.B_error2 || st == ATTEND_STATE.B_error3
                || st == ATTEND_STATE.B_pending_error1 || st == ATTEND_STATE.B_pending_error2 || st == ATTEND_STATE.B_pending_error3
                || st == ATTEND_STATE.P_error1 || st == ATTEND_STATE.P_error2 || st == ATTEND_STATE.P_error3
                || st == ATTEND_STATE.P_pending_error1 || st == ATTEND_STATE.P_pending_error2 || st == ATTEND_STATE.P_pending_error3);
    }

    /**
     * Index where the next sendNGCard scan starts. It is set just past each entry posted, and
     * onCreateView resets it to 0.
     */
    static int noCardSendCount = 0;

    /**
     * Allows a report round only when an account is set, the report flag is on, the URL is
     * non-empty, and more than 24 hours have passed since the send time stored in
     * "ngcard_senddate_" plus the account (default "0", so the first round is always allowed). The
     * list of reported cards is loaded from the database once, while it is still null.
     */
    public boolean checkNGCardSendFlags() {
        Log.d("", SharedData.mNGCardSendURL + " && " + SharedData.mNGCardSendFlag + " && " + SharedData.mNGCardSendTime);
        boolean res = false;
        if (SharedData.mCurrentAccountNum > 0 && SharedData.mNGCardSendFlag && SharedData.mNGCardSendURL != null && !SharedData.mNGCardSendURL.equals("")) {

            SharedData.mNGCardSendTime = Long.parseLong(APP.getPrefsData("ngcard_senddate_" + SharedData.mCurrentAccountNum, "0"));
            Log.d("", System.currentTimeMillis() + "," + SharedData.mNGCardSendTime);
            long dTime = System.currentTimeMillis() - SharedData.mNGCardSendTime;
            Log.d("", (dTime / (1000 * 60 * 60)) + ":" + (dTime / (1000 * 60)) % 60 + ":" + (dTime / 1000) % 60);

            if (System.currentTimeMillis() > (SharedData.mNGCardSendTime + AttendLogFragment.NGCARD_LIMIT)) {

                if (SharedData.mNGCardList == null) {
                    SharedData.mNGCardList = APP.dbmGetNGCardData();
                    Log.d("", "send ng card list " + SharedData.mNGCardList.size());
                    for (int i = 0; i < SharedData.mNGCardList.size(); i++) {
                        Log.d("", "" + (JSONObject) SharedData.mNGCardList.get(i));
                    }
                }

                res = true;
            } else {
                Log.d("", "待機期間中");
            }
        }
        return res;
    }

    /**
     * Returns true when the entry may be reported: always when no reported list is loaded, and
     * otherwise only when its card id is not null, empty or "0" and is not already in the list.
     * Entries use the key "cardId" and stored records use "cardid". Any exception gives false.
     */
    public boolean checkNGCardSendStatus(JSONObject cardEntry) {
        boolean res = false;

        try {
            if (SharedData.mNGCardList == null) {

                res = true;
            } else {
                String itemId = cardEntry.getString("cardId");
                Log.d("", "id=" + itemId);
                if (itemId == null) {
                    Log.d("", "error id=null");
                    return res;
                }
                if (itemId.equals("")) {
                    Log.d("", "error id=");
                    return res;
                }
                if (itemId.equals("0")) {
                    Log.d("", "error id=0");
                    return res;
                }
                for (int i = 0; i < SharedData.mNGCardList.size(); i++) {
                    JSONObject ngCard = SharedData.mNGCardList.get(i);
                    if (ngCard == null) continue;

                    String ngCardId = ngCard.getString("cardid");
                    if (ngCardId != null && itemId.equals(ngCardId)) {
                        //あった
                        Log.d("", "hit card=" + i);
                        Log.d("", "hit card=" + ngCard);
                        return res;

                    }

                }
                res = true;
            }
        } catch (Exception e) {
            Log.d("", "" + e);
        }

        return res;
    }

    /**
     * Records the card id with the current time in seconds and the account key, then re-reads the
     * whole list so later checks see the new record. Failures are ignored.
     */
    public void setNGCardSendStatus(JSONObject cardEntry) {
        try {
            long now = ResponUtil.currentTimeSec();
            String accuntURL = ResponUtil.makeUserAccountURLKey();
            JSONObject addCardId = new JSONObject();
            addCardId.put("cardid", cardEntry.getString("cardId"));
            addCardId.put("createdat", now);
            addCardId.put("accountkey", accuntURL);

            APP.dbmInsertNGCardData(addCardId);

            SharedData.mNGCardList = APP.dbmGetNGCardData();
        } catch (Exception e) {

        }
    }

    /**
     * First drops the cached report URL and flag once 24 hours have passed since the app info was
     * stamped, and restamps the time. Then it returns true as soon as one entry is in an error
     * status, so callers fetch the URL or send only when there is something to report.
     */
    public boolean checkNGCardAndSendURL() {
        boolean res = false;
        Log.d("", "NG CARD CHECK");
        Log.d("", "app_info check time = " + (System.currentTimeMillis() - SharedData.mNGCardAppInfoTime) / 1000);
        if (System.currentTimeMillis() > SharedData.mNGCardAppInfoTime + NGCARD_LIMIT) {
            SharedData.mNGCardAppInfoTime = System.currentTimeMillis();
            SharedData.mNGCardSendURL = null;
            SharedData.mNGCardSendFlag = false;
            Log.d("", "app_info reset");
        }
        for (int i = 0; i < entityList.size(); i++) {
            JSONObject entry = entityList.get(i);
            try {
                ATTEND_STATE st = ATTEND_STATE.valueOf(entry.getString("attend_status"));
                if (checkErrorStatus(st)) {
                    res = true;
                    Log.d("", "NG CARD HIT");
                    return res;
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Posts at most one eligible error entry per call, starting at noCardSendCount; each
     * successful post calls this method again through its callback. When a scan reaches the end
     * with no post and some entry was posted earlier, the time is stored and the 24-hour wait
     * begins. Example: error entries at 1 and 3 of 5 lead to posts at 1 and 3, then an empty scan
     * of 4 that stores the time.
     */
    public void sendNGCard() {
        Log.d("", "NG send ");
        if (checkNGCardSendFlags() == true) {
            int sendCnt = 0;
            for (sendCnt = noCardSendCount; sendCnt < entityList.size(); sendCnt++) {
                JSONObject entry = entityList.get(sendCnt);
                try {
                    ATTEND_STATE st = ATTEND_STATE.valueOf(entry.getString("attend_status"));
                    if (checkErrorStatus(st)) {
                        Log.d("", "NGcard= " + sendCnt);

                        long days = 0;
                        try {
                            String postedAt = entry.getString("localposted");
                            if (postedAt != null) {
                                long posted = Long.parseLong(postedAt);
                                // Age in whole days from the entry's "localposted" seconds;
                                // entries 90 or more days old are skipped, and a missing value
                                // gives 0, so the entry is kept.
                                days = ResponUtil.currentTimeSec() - posted;
                                days = days / (24 * 60 * 60);
                            }
                        } catch (Exception ee) {
                        }
                        if (days >= 90) {
                            //send x
                            continue;
                        }

                        if (checkNGCardSendStatus(entry)) {
                            Log.d("", "NGsend= " + entry);
                            noCardSendCount = sendCnt + 1;
                            postNGCardRequest(entry);
                            break;
                        } else {
                            Log.d("", "send x");
                            //send x
                        }
                    }
                } catch (Exception e) {
                }
            }

            // The loop runs to the list size only when nothing was posted; a post exits early
            // through break with sendCnt below the size.
            if (sendCnt == entityList.size()) {
                Log.d("", "end ... " + sendCnt);
                if (noCardSendCount > 0) {
                    SharedData.mNGCardSendTime = System.currentTimeMillis();
                    APP.setPrefsData("ngcard_senddate_" + SharedData.mCurrentAccountNum, "" + SharedData.mNGCardSendTime);
                }
            }
        }
    }

    /**
     * Posts the setAnswerJ copy of the entry to the report endpoint. An ok reply records the card
     * as reported. Any completed reply, good or bad, continues the round through sendNGCard, while
     * a network failure or a request that could not be sent ends the round without storing a send
     * time.
     */
    private void postNGCardRequest(final JSONObject entry) {
        debug("postAttendRequest");

        try {
            HttpHandler also_ok = new HttpHandler() {
                @Override

                public void onCompleted(String res) {
                    Log.d("", "response = " + res);
                    try {
                        Log.d("", "OK." + res);
                        JSONObject json = new JSONObject(res);

                        String msg = APP.jsonStatusCheck(json);
                        if (msg == null && json.getString("status") != null && json.getString("status").equals("ok")) {
                            setNGCardSendStatus(entry);
                        }

                    } catch (Exception e) {

                    }

                    sendNGCard();
                }

                ;

                @Override
                public void onFailed(String error) {
                    Log.d("", "NG CARD SEND ERROR " + error);
                }

                ;
            };

            JSONObject json_baf = setAnswerJ(entry);
            boolean res = APP.apiBahamaAttendPostNGCard(json_baf, also_ok);
            if (res == false) {
                debug("Api apiBahamaAttendPost error.");
            }
        } catch (Exception e) {
            debug("postNGCardRequest error" + e);
        }
    }

    ;

    /**
     * Starts an automatic sync when the shared autoSyncStatus is "1", no fetch or sync is running
     * and the network is up. It does the same preparation as the sync button and hides the no-card
     * placeholder while syncing. Returning true tells onCreateView to skip its own load, because
     * autoSyncEND performs it.
     */
    public boolean autoSync() {
        boolean res = false;
        if (SharedData.autoSyncStatus != null && SharedData.autoSyncStatus.equals("1") && attendListReadF == false && attendSyncReadF == false) {

            if (APP.checkNetwork() == false) {
                return false;
            }

            autoSyncF = true;

            Log.d("", "SYNC");

            syncEntityListCnt = 0;

            try {
                Log.d("", "newdataid_new_ver_" + SharedData.mCurrentAccountNum);
                String ver = APP.getPrefsData("newdataid_new_ver_" + SharedData.mCurrentAccountNum, null);
                boolean update = (ver == null || !ver.equals("1")) ? true : false;

                if (update == true) {
                    SharedData.mNewdataid = -1;
                    SharedData.mOlddataid = -1;
                    SharedData.mCurrnetdataid = -1;

                    APP.setPrefsData("newdataid_new_ver_" + SharedData.mCurrentAccountNum, "1");
                }
            } catch (Exception e) {

            }

            View no_card = rootView.findViewById(R.id.no_card);
            if (no_card != null) {
                no_card.setVisibility(View.INVISIBLE);
            }

            updateAttendList_SYNC();
            res = true;
        }
        return res;
    }

    /**
     * Finishes an automatic sync with the same load as onCreateView's fresh-load branch: clears
     * the read buffer, rebuilds the list from the database and starts the error report when
     * needed.
     */
    public void autoSyncEND(){

        SharedData.mCourseListReadCount = -1;
        if (SharedData.mAttendEntityReadBuff == null) SharedData.mAttendEntityReadBuff = new ArrayList<String>();
        SharedData.mAttendEntityReadBuff.clear();
        setLayout_AttendLogCard();
        if (checkNGCardAndSendURL() == true) {
            if (SharedData.mNGCardSendURL != null) {
                sendNGCard();
            } else {

                HttpHandler also_ok = new HttpHandler() {
                    @Override
                    public void onCompleted(String res) {
                        try {
                            JSONObject json = new JSONObject(res);
                            Log.d("", "api response = " + json);

                            String msg = APP.jsonStatusCheck(json);
                            if (msg == null) {
                                SharedData.mNGCardAppInfoTime = System.currentTimeMillis();
                                APP.setAppInfoNGCardParam(json);
                                if (SharedData.mNGCardSendURL != null) {
                                    sendNGCard();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                    ;

                    @Override
                    public void onFailed(String error) {

                    }

                    ;
                };
                Log.d("", "api_info ngcard url");
                if (APP.api_ngcardURLCheck(also_ok)) {
                    APP.initNGCardParam();
                }
            }
        }

        // The first page is fetched here because onResume's one-time fetch may already have been
        // refused while the sync was running.
        updateAttendList(10);
        setActionBar(layoutId);
    }

}
