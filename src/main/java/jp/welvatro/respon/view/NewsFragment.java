/*
 * Shows the news screen in one of two modes, chosen by the layout id passed to newInstance: a news
 * list read from the app database, or a WebView page. In list mode onCreateView builds the banner,
 * today's attendance count, swipe-to-refresh and the adapter, then reloadListView pages entries
 * into the adapter ten at a time through LogRequest and addNewsList. Tapping a row runs
 * playerStartButton, which fetches the card log and then cardRequestByCardID, which stores the
 * fetched card in SharedData.mAttendEntity and starts PlayerActivity. The list view, adapter, app,
 * activity and news lists are static, so every instance shares them and the latest onCreateView
 * replaces them. The list is disabled while a card request is pending and re-enabled from the
 * request callbacks.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvatro.respon.PlayerActivity;
import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;
import jp.welvatro.respon.TabActivity;
import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the dialog listener so showDialog can pass this fragment to ASDialogFragment.Builder;
 * the dialogs raised here use ASDIALOGREQ_NULL, and onMyDialog2Succeeded takes no action for it.
 */
public class NewsFragment extends Fragment implements
		ASDialogFragment.OnASDialogListener {

	/* Fragment 関連領域(define) */
	private static final String ARG_LAYOUT_ID = "arg_layoutid";

	/**
	 * Assigned only in list mode, which is why the network callbacks check it for null before
	 * stopping the spinner.
	 */
	SwipeRefreshLayout swipeRefresh = null;

	// newsフラグメント専用デバッグボタン
	boolean newsDebugFlag = false;

	/**
	 * Kept after onCreateView returns so reloadListView, getPrepareDataFromToday, setWebPage and
	 * the layout listener can look up child views later.
	 */
	public View rootView = null;
	// カスタムローディング
	CustomLoadingDialog loading = null;
	// アプリ
	static ResponApp APP = null;
	// アクティビティ
	static TabActivity TAB = null;
	/**
	 * Cleared by reloadListView and filled page by page by addNewsList; static, so a new
	 * onCreateView replaces the adapter that all instances see.
	 */
	static NewsListviewAdapter adp = null;
	/**
	 * Static so the HTTP callbacks can re-enable it as NewsFragment.listview; it is disabled while
	 * a card or log request is pending to block further taps.
	 */
	static BounceListView listview = null;
	/**
	 * Created in onCreateView on the main thread; used to post UI work from network callbacks and
	 * onResume, and to restore a tapped row's color after 100 ms.
	 */
	Handler mHandler;
	/**
	 * The constructor default is replaced in onCreateView by the argument value; onCreateView,
	 * onResume and setActionBar all branch on it.
	 */
	int layoutId = 0;
	/**
	 * Set by cardRequestByCardID when the fetched card fails NewsPlayerDataValidation, after it
	 * has shown the lost-card dialog; playerStartButton resets it before choosing a branch and
	 * reads it before showing its own dialog.
	 */
	boolean cardRequestErrorStatusF = false;
	/**
	 * Limits the cookie recovery in sendNewsRequest to the first error response seen by this
	 * instance; later errors skip recovery.
	 */
	boolean newsAppLoadF = false;
	/**
	 * How many entries of newsList have been paged into the adapter; reloadListView resets it to 0
	 * and each addNewsList call adds the page size.
	 */
	int newsListCount = 0;
	/**
	 * Earliest time at which an overscroll may trigger another page load; getOverScrolled moves it
	 * one second ahead on each accepted event.
	 */
	long readTime = 0;
	long readTimeWait = 0;
	long readTimeStart = 0;
	/**
	 * Keeps LogRequest_OLD to one outstanding card-log request: set when the request is accepted,
	 * cleared in both callbacks.
	 */
	Boolean logRequestF = false;
	/**
	 * Assigned only in setActionBar when newsDebugFlag is on and the list layout is active.
	 */
	Button btnPreparedDebug = null;

	/**
	 * Entries currently read from the database; addNewsList pages from it, and onDestroyView
	 * passes every entry to ResponUtil.CheckNewsId.
	 */
	static ArrayList<JSONObject> newsList;
	/**
	 * Reset to an empty list by onCreateView and reloadListView; LogRequest_OLD appends the cards
	 * from its response.
	 */
	static ArrayList<JSONObject> newsListLOG;

	static DialogFragment mDialog;

	/**
	 * onCreateView reads the layout id from these arguments without a null check, so instances
	 * need to come from here rather than the bare constructor.
	 */
	public static NewsFragment newInstance(int id) {
		NewsFragment fragment = new NewsFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_LAYOUT_ID, id);
		fragment.setArguments(b);
		return fragment;
	}

	public NewsFragment() {
		layoutId = R.layout.fragment_news;
	}

	/**
	 * List mode inflates the list action bar, wires banner, info icon, swipe refresh and row taps,
	 * fills the adapter, then calls reloadListView; web view mode returns right after loading the
	 * page.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle onSavedInstanceState) {
		debug2("PlaceholderFragment onCreateView");

		Log.d("", "news onCreateView");

		int retId = 0;
		// アプリ用共通オブジェクト設定
		TAB = (TabActivity) getActivity();

		// getArguments must not be null here; the id read decides which branch below runs and what
		// onResume does later.
		Bundle b = getArguments(); // setArgumentsで追加された引数を取得
		layoutId = b.getInt(ARG_LAYOUT_ID);

		rootView = inflater.inflate(layoutId, container, false);

		// Static app and activity references are refreshed on each view creation and used by every
		// callback in this class.
		APP = (ResponApp) TAB.getApplication();

		// The dialog sendNewsRequest opens while the news request runs.
		loading = new CustomLoadingDialog(getActivity()); // this = context

		mHandler = new Handler();

		/* 帯の設定 */
		ActionBar actionBar = TAB.getSupportActionBar();
		LayoutInflater factory = TAB.getLayoutInflater();

		// Keeps the last-seen news id as it was when the view was created; ResponUtil.CheckNewsId,
		// called later from addNewsList and onDestroyView, may move SharedData.mLastNewsId on.
		SharedData.mLastNewsId2 = SharedData.mLastNewsId;

		// Only the custom view is shown in the action bar; each branch below installs its own
		// custom layout.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		// Web view mode returns early, so none of the list setup and no reloadListView runs in
		// this mode.
		if (layoutId == R.layout.fragment_news_webview) {
			retId = R.layout.actionbar_news_webview;
			View actionbarLayout = factory.inflate(retId, null);
			actionBar.setCustomView(actionbarLayout);

			// ActionBarと背景の間隔を解消するためtoolbarのpaddingを0
			Toolbar toolbar = (Toolbar) actionbarLayout.getParent();
			// The parent is cast to Toolbar, so the custom view must be hosted directly by a
			// Toolbar for this to work.
			toolbar.setPadding(0, 0, 0, 0);
			// ContentInsetもクリアする
			toolbar.setContentInsetsAbsolute(0, 0);

			// Runs after rootView is inflated because setWebPage looks the WebView up in rootView.
			setWebPage(0);

			return rootView;

		} else if (layoutId == R.layout.fragment_news) {

			// The debug bar carries the extra button that setActionBar wires to open the web view
			// fragment.
			if (newsDebugFlag == false) {
				retId = R.layout.actionbar_news;
			} else {
				retId = R.layout.actionbar_news_debug;
			}
			View actionbarLayout = factory.inflate(retId, null);
			actionBar.setCustomView(actionbarLayout);

			// ActionBarと背景の間隔を解消するためtoolbarのpaddingを0
			Toolbar toolbar = (Toolbar) actionbarLayout.getParent();
			toolbar.setPadding(0, 0, 0, 0);
			// ContentInsetもクリアする
			toolbar.setContentInsetsAbsolute(0, 0);

			/*
			 * バナー処理
			 */
			AsyncLoaderImageView asyncLoaderImageView = (AsyncLoaderImageView) rootView
					.findViewById(R.id.banner);
			// Hidden until the layout listener below starts loading the image.
			asyncLoaderImageView.setVisibility(View.GONE);

			if (SharedData.isJapanese() == false) {
				// The old background's callback is cleared before the English fallback image
				// replaces it.
				Drawable bd = asyncLoaderImageView.getBackground();
				if (bd != null)
					bd.setCallback(null); // メモリ解放
				asyncLoaderImageView
						.setBackgroundResource(R.drawable.bg_asahinet_banner_en);
			}

			asyncLoaderImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When checkTapTime reports a recent tap the click is dropped; otherwise
					// setTapTime(1000) is called before the link opens, blocking rapid repeat
					// taps.
					if (TAB.checkTapTime())
						return;
					else
						TAB.setTapTime(1000);

					// The jump URL comes from the activity; when it is null the tap does nothing.
					String url = TAB.getBannerJumpURL();
					if (url != null) {
						Uri uri = Uri.parse(url);
						Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
						TAB.startActivity(mIntent);
					}
				}
			});

			// Defers the banner download until the first layout pass is done.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							// Removing the listener first makes the banner load only once instead
							// of on every later layout pass.
							removeGlobalOnLayoutListener(this);

							AsyncLoaderImageView asyncLoaderImageView = (AsyncLoaderImageView) rootView
									.findViewById(R.id.banner);

							// Built from the doc server URL, the language and the activity's
							// option string; for Japanese it ends in banner_ja.png? followed by
							// the options, otherwise banner_en.png?.
							String url = SharedData.SERVER_DOC_URL
									+ "banner_"
									+ (SharedData.isJapanese() == true ? "ja"
											: "en") + ".png?"
									+ TAB.getBannerOptionString();

							// The banner is made visible whether or not loading throws, so the
							// fallback background shows on failure.
							try {
								// 画像の設定
								asyncLoaderImageView.loadImageUrl(TAB, url);

								asyncLoaderImageView.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								// ここでエラーでるのはしかたない
								asyncLoaderImageView.setVisibility(View.VISIBLE);
							}

							// The banner JSON request is separate from the image; any exception is
							// ignored so the list setup is unaffected.
							try {
								String bannerGetTarget = "https://docs.example/doc/banner.json?"
										+ TAB.getBannerOptionString();

								TAB.getBannerJSON(bannerGetTarget);
							} catch (Exception e) {
								;
							}
						}
					});

			// Fills the date and today's prepared count from the database before the list is
			// built.
			getPrepareDataFromToday();

			final ImageView icon = (ImageView) rootView
					.findViewById(R.id.infomation);
			icon.setVisibility(View.GONE);
			;
			// The icon shows an OK-only info dialog; getPrepareDataFromToday makes it visible only
			// when today's count is above zero.
			if (icon != null) {
				icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						showDialog(
								TAB,
								getText(R.string.dialog_msg_info_title)
										.toString(),
								getText(R.string.dialog_msg_info).toString(),
								getText(R.string.dialog_btn_ok).toString(),
								null,
								ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
					}
				});
			}

			swipeRefresh = (SwipeRefreshLayout) rootView
					.findViewById(R.id.refresh);
			// スワイプ時の処理
			swipeRefresh
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						// Both requests are sent only when logged in; the spinner is stopped at
						// once because sendNewsRequest shows its own loading dialog.
						public void onRefresh() {
							debug2("onRefresh");
							// 通信状態判定して通信を通す
							if (APP.isWelvatroLogin() == true) {
								sendPreparedEntity();
								sendNewsRequest();
							}
							swipeRefresh.setRefreshing(false);
						}
					});
			swipeRefresh_setColorSchemeResources();

			listview = (BounceListView) rootView.findViewById(R.id.ListView);

			listview.setParentNewsFragment(this);

			if (listview != null) {
				List<NewsItem> newsItemList = new ArrayList<NewsItem>();

				try {

					// Reset here and again in reloadListView.
					newsListLOG = new ArrayList<JSONObject>();
					// This full list is only the first fill: reloadListView, called at the end of
					// onCreateView, clears the adapter and re-adds the entries ten at a time.
					newsList = APP.dbmGetNewsList(true);
					if (newsList != null) {
						debug("newsList size=" + newsList.size());
						for (int i = 0; i < newsList.size(); i++) {
							JSONObject attend = newsList.get(i);
							JSONObject newJO = null;
							newJO = newsList.get(i);

							// 無駄ですが
							newsItemList.add(new NewsItem(attend, newJO, false));
						}
						// 一応データがない場合も表示
						View noNewsText = rootView.findViewById(R.id.no_news);
						// The no-news text is updated here only when the list is non-null;
						// reloadListView updates it again later.
						if (noNewsText != null) {
							if (newsList != null && newsList.size() > 0) {
								noNewsText.setVisibility(View.INVISIBLE);
							} else {
								noNewsText.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
					// Errors only get logged; the adapter is still created below with whatever
					// items were added.
					debug("listview set error e=" + e);
				}

				adp = new NewsListviewAdapter(rootView.getContext(),
						R.layout.news_item, newsItemList);

				listview.setAdapter(adp);

				listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// Rows lacking a card id or an attendance number ignore the tap; others flash and
				// start the player flow.
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// タップされたものを一時的に押下色にする
						Drawable drawable22 = (Drawable) view.getBackground();

						final NewsItem item = (NewsItem) parent
								.getItemAtPosition(position);

						if (item.getCardId() == null
								|| item.getAttendNumber() == null) {
						} else {
							// The background is cast to GradientDrawable; its color is set to the
							// pressed color and a posted runnable restores the normal color 100 ms
							// later.
							if (drawable22 != null) {
								final GradientDrawable drawable = (GradientDrawable) drawable22;
								if (drawable != null) {
									Resources resources = APP.getResources();
									final int asNewsListPressColor = resources
											.getColor(R.color.asNewsListPressColor_news);
									final int asNewsListNormalColor = resources
											.getColor(R.color.asNewsListNormalColor_news);

									drawable.setColor(asNewsListPressColor);
									mHandler.postDelayed(new Runnable() {
										public void run() {
											try {
												drawable.setColor(asNewsListNormalColor);
											} catch (Exception e) {

											}
										}
									}, 100);
								}
							}
							// Disables the list while the card log request runs.
							playerStartButton(item);
						}
					}
				});

				listview.setFocusable(true);
			}
		}

		// Reached only when the layout is not the web view one.
		reloadListView();

		return rootView;
	}

	/**
	 * The action bar work is posted through mHandler so it runs after resume has finished rather
	 * than inside it.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Log.d("", "onResume");

		mHandler.post(new Runnable() {
			public void run() {
				// List mode uses the activity's standard bar unless debug is on, in which case the
				// debug bar is re-inflated and setActionBar wires its button.
				if (layoutId == R.layout.fragment_news) {
					try {
						if (newsDebugFlag == false) {
							TAB.onCreateOptionsMenu2();
						} else {
							if (newsDebugFlag) {
								LayoutInflater factory = TAB
										.getLayoutInflater();
								int retId = R.layout.actionbar_news_debug;
								View actionbarLayout = factory.inflate(retId,
										null);
								TAB.getSupportActionBar().setCustomView(
										actionbarLayout);
							}
							setActionBar();
						}
					} catch (Exception e) {
					}

				} else if (layoutId == R.layout.fragment_news_webview) {
					// Web view mode re-inflates its own bar on every resume because another
					// fragment may have replaced the custom view.
					Log.d("", "webview ");

					LayoutInflater factory = TAB.getLayoutInflater();
					int retId = R.layout.actionbar_news_webview;
					View actionbarLayout = factory.inflate(retId, null);
					TAB.getSupportActionBar().setCustomView(actionbarLayout);
					setActionBar();
				} else {
					TAB.onCreateOptionsMenu2();
				}
			}
		});

		// The version check runs only in list mode.
		if (layoutId == R.layout.fragment_news) {
			AppVersionUpCheck_news();

		}

	}

	/**
	 * Sends a version check at most once per SharedData.VERUP_CHECK_TIME; between checks it shows
	 * the result of the previous check through TAB.verupMessage.
	 */
	public void AppVersionUpCheck_news() {
		// In debug mode the stored time and flag are cleared so every resume starts a new check.
		if (SharedData.mVerupCheckDebug) {
			SharedData.mVerupCheckTime = 0;
			SharedData.mVerupCheckF = false;
		}

		// A request is already in flight, so this call returns without a second one.
		if (SharedData.mVerupNetF) {
			return;
		}

		Log.d("", "******************** ver check news!!!!");
		try {
			if (System.currentTimeMillis() > SharedData.mVerupCheckTime
					+ SharedData.VERUP_CHECK_TIME) {
				Log.d("", "******************** ver check news net!!!!");
				// The time is stamped before sending, so even a failed request waits out the full
				// interval before the next try.
				SharedData.mVerupCheckTime = System.currentTimeMillis();
				// Both callbacks clear mVerupNetF so the next resume can check again.
				HttpHandler verhandler = new HttpHandler() {
					public void onCompleted(String body) {
						TAB.versionResponseCheck(body);
						TAB.verupMessage();
						SharedData.mVerupNetF = false;
					}

					public void onFailed(String error) {
						TAB.versionCheckError();
						SharedData.mVerupNetF = false;
					};
				};
				// The in-flight flag is set only when the API accepts the request; a refused
				// request is reported as an error right away.
				if (APP.api_versionCheck(verhandler) == true) {
					SharedData.mVerupNetF = true;
				} else {
					TAB.versionCheckError();
				}
			} else {
				TAB.verupMessage();
			}
		} catch (Exception e) {
			// Any exception is reported as a version check error.
			TAB.versionCheckError();
		}
	}

	/**
	 * Marks all loaded news as seen when the view goes away: each entry goes through
	 * ResponUtil.CheckNewsId, the account is saved, and the new-news count drops to 0.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if (NewsFragment.newsList != null) {
				for (int i = 0; i < NewsFragment.newsList.size(); i++) {
					ResponUtil.CheckNewsId(NewsFragment.newsList.get(i));
				}
				// The account is saved only when one is selected, that is, the account number is
				// above 0.
				if (SharedData.mCurrentAccountNum > 0) {
					Log.d("", "save1");
					APP.saveUserAccount(null, SharedData.mCurrentAccountNum);
				}
			}

			// ぜんいん既読にしてしまう
			SharedData.mNewNewsCount = 0;
			// Rebuilds the options menu so it reflects the zeroed count.
			TAB.invalidateOptionsMenu();
		} catch (Exception e) {
		}
	}

	/**
	 * Both loading helpers are null-guarded and may be called more than once per request.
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
	 * Fetches a card by id; if it passes validation and the brute-force check, copies fields from
	 * _baseCard onto it, stores it in SharedData.mAttendEntity and starts PlayerActivity. Returns
	 * whether the API accepted the request.
	 */
	public boolean cardRequestByCardID(final String _attend_number,
			final String _cardID, final JSONObject _baseCard) {
		boolean bRet = false;

		// Cleared before every request so playerStartButton sees only this request's result.
		cardRequestErrorStatusF = false;

		try {
			debug2("cardRequestByCardID.start");
			HttpHandler handler = new HttpHandler() {

				public void onCompleted(String body) {
					try {

						JSONObject json = new JSONObject(body);
						// A null result from jsonStatusCheck means the response has no error
						// status.
						if (APP.jsonStatusCheck(json) == null) {

							if (json.has("card") && !json.isNull("card")) {
								JSONArray jsonCardList = json
										.getJSONArray("card");
								if (jsonCardList != null
										&& jsonCardList.length() > 0) {
									JSONObject jsonCard = jsonCardList
											.getJSONObject(0);
									// A card failing validation gets the lost-card dialog and sets
									// cardRequestErrorStatusF.
									if (APP.NewsPlayerDataValidation(jsonCard) == true) {
										// ここでメタ情報の確認をする
										// ブルートチェック
										int errorStatus = ResponUtil
												.bruteForceAttackCheck(jsonCard);
										// Status 1, 2 and 3 each show their own dialog; each
										// branch re-enables the list itself because its return
										// skips the shared re-enable at the end.
										if (errorStatus == 1) {
											showDialog(
													TAB,
													getText(R.string.dialog_msg_bruteforceattack_temporary_title)
															.toString(),
													getText(
															R.string.dialog_msg_bruteforceattack_temporary)
															.toString(),
													getText(
															R.string.dialog_btn_ok)
															.toString(),
													null,
													ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
											NewsFragment.listview.setEnabled(true);
											return;
										} else if (errorStatus == 2) {
											showDialog(
													TAB,
													getText(R.string.dialog_msg_bruteforceattack_permanent_title)
															.toString(),
													getText(
															R.string.dialog_msg_bruteforceattack_permanent)
															.toString(),
													getText(
															R.string.dialog_btn_ok)
															.toString(),
													null,
													ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
											NewsFragment.listview.setEnabled(true);
											return;
										} else if (errorStatus == 3) {
											showDialog(
													TAB,
													getText(R.string.dialog_msg_bruteforceattack_title)
															.toString(),
													getText(
															R.string.dialog_msg_bruteforceattack)
															.toString(),
													getText(
															R.string.dialog_btn_ok)
															.toString(),
													null,
													ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
											NewsFragment.listview.setEnabled(true);
											return;
										}

										// Fields the player needs are copied from the base card:
										// log and authorized only when present and non-null,
										// validUntil as is, and answers under the new key
										// answers_count.
										jsonCard.put("attend_number",
												_attend_number);
										if (_baseCard.has("log")
												&& !_baseCard.isNull("log"))
											jsonCard.put("log",
													_baseCard.getJSONObject("log"));

										// 認証あり文面用
										if (_baseCard.has("authorized")
												&& !_baseCard
														.isNull("authorized"))
											jsonCard.put("authorized",
													_baseCard.getJSONArray("authorized"));

										if (ResponUtil.getJsonStringByName(
												_baseCard, "validUntil") != null)
											jsonCard.put(
													"validUntil",
													ResponUtil
															.getJsonStringByName(
																	_baseCard,
																	"validUntil"));
										if (ResponUtil
												.getJsonStringByName(
														_baseCard, "answers") != null)
											jsonCard.put(
													"answers_count",
													ResponUtil
															.getJsonStringByName(
																	_baseCard,
																	"answers"));

										// The Intent below carries no extras, so the card has to
										// be in SharedData.mAttendEntity before startActivity.
										SharedData.mAttendEntity = jsonCard;

										debug("START Player.");
										final Intent mIntent = new Intent(TAB,
												PlayerActivity.class);

										TAB.startActivity(mIntent);

									} else {
										cardRequestErrorStatusF = true;
										showDialog(
												TAB,
												getText(
														R.string.loss_card_error_title)
														.toString(),
												getText(
														R.string.loss_card_error_message)
														.toString(),
												getText(R.string.dialog_btn_ok)
														.toString(),
												null,
												ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
									}
								}
							}

						}
					} catch (Exception e) {
						// Parse errors get logged and fall through to re-enabling the list.
						debug("cardRequestbycardid:" + e);
					}

					NewsFragment.listview.setEnabled(true);
				}

				public void onFailed(String error) {
					debug("cardRequestbycardid:" + error);
					NewsFragment.listview.setEnabled(true);
				}
			};
			// If the request is refused or throws, bRet stays false and the list is re-enabled
			// below so it does not stay disabled.
			bRet = APP.apiBahamaGetAttendCardByCardId(_cardID, handler);

		} catch (Exception e) {
			debug("cardRequest error e=" + e);
		}

		if (bRet == false)
			listview.setEnabled(true);

		return bRet;

	}

	/**
	 * Same flow as cardRequestByCardID, but looks the card up by attendance number and does not
	 * touch cardRequestErrorStatusF.
	 */
	public boolean cardRequest(final String _attend_number,
			final JSONObject _baseCard) {

		boolean bRet = false;
		try {
			HttpHandler handler = new HttpHandler() {

				public void onCompleted(String body) {
					try {

						JSONObject json = new JSONObject(body);
						if (APP.jsonStatusCheck(json) == null) {

							if (json.has("card") && !json.isNull("card")) {
								JSONArray jsonCardList = json
										.getJSONArray("card");
								if (jsonCardList != null
										&& jsonCardList.length() > 0) {
									JSONObject jsonCard = jsonCardList
											.getJSONObject(0);
									if (APP.NewsPlayerDataValidation(jsonCard) == true) {
										// ここでメタ情報の確認をする
										// ブルートチェック
										int errorStatus = ResponUtil
												.bruteForceAttackCheck(jsonCard);
										if (errorStatus == 1) {
											showDialog(
													TAB,
													getText(
															R.string.dialog_msg_bruteforceattack_temporary_title)
															.toString(),
													getText(
															R.string.dialog_msg_bruteforceattack_temporary)
															.toString(),
													getText(
															R.string.dialog_btn_ok)
															.toString(),
													null,
													ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
											return;
										} else if (errorStatus == 2) {
											showDialog(
													TAB,
													getText(R.string.dialog_msg_bruteforceattack_permanent_title)
															.toString(),
													getText(
															R.string.dialog_msg_bruteforceattack_permanent)
															.toString(),
													getText(
															R.string.dialog_btn_ok)
															.toString(),
													null,
													ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
											return;
										} else if (errorStatus == 3) {
											showDialog(
													TAB,
													getText(R.string.dialog_msg_bruteforceattack_title)
															.toString(),
													getText(
															R.string.dialog_msg_bruteforceattack)
															.toString(),
													getText(
															R.string.dialog_btn_ok)
															.toString(),
													null,
													ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
											return;
										}

										jsonCard.put("attend_number",
												_attend_number);
										if (_baseCard.has("log")
												&& !_baseCard.isNull("log"))
											jsonCard.put("log",
													_baseCard.getJSONObject("log"));

										// 認証あり文面用
										if (_baseCard.has("authorized")
												&& !_baseCard
														.isNull("authorized"))
											jsonCard.put("authorized",
													_baseCard.getJSONArray("authorized"));

										if (ResponUtil.getJsonStringByName(
												_baseCard, "validUntil") != null)
											jsonCard.put(
													"validUntil",
													ResponUtil
															.getJsonStringByName(
																	_baseCard,
																	"validUntil"));
										if (ResponUtil
												.getJsonStringByName(
														_baseCard, "answers") != null)
											jsonCard.put(
													"answers_count",
													ResponUtil
															.getJsonStringByName(
																	_baseCard,
																	"answers"));

										SharedData.mAttendEntity = jsonCard;

										debug("START Player.");
										final Intent mIntent = new Intent(TAB,
												PlayerActivity.class);

										TAB.startActivity(mIntent);

									} else {
										showDialog(
												TAB,
												getText(
														R.string.loss_card_error_title)
														.toString(),
												getText(
														R.string.loss_card_error_message)
														.toString(),
												getText(R.string.dialog_btn_ok)
														.toString(),
												null,
												ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
									}
								}
							}

						}
					} catch (Exception e) {
						debug("cardRequest:" + e);
					}

					NewsFragment.listview.setEnabled(true);
				}

				public void onFailed(String error) {
					debug("cardRequest:" + error);
					NewsFragment.listview.setEnabled(true);
				}
			};
			// Returns whether the API accepted the request; on false the list is re-enabled right
			// away.
			bRet = APP.apiBahamaGetAttendCard(_attend_number, handler);

		} catch (Exception e) {
			debug("cardRequest error e=" + e);
		}

		if (bRet == false)
			listview.setEnabled(true);

		return bRet;
	}

	public void onClick(View v) {
		int id = v.getId();
	}

	/* --------------------------------------------------- */
	/* 独自のファンクション */
	/* --------------------------------------------------- */
	// 出席リストを取得してDBを更新し、本日分の表示を更新する
	private boolean sendPreparedEntity() {
		boolean bRet = false;
		try {
			// On success only today's count is refreshed, posted to the main thread through
			// mHandler; failures are just logged.
			HttpHandler handler = new HttpHandler() {

				public void onCompleted(String body) {
					mHandler.post(new Runnable() {
						public void run() {
							getPrepareDataFromToday();
						}
					});
				}

				public void onFailed(String error) {
					debug("apiGetAttendListAndUpdateDB:" + error);
				}
			};
			// Returns whether the request was accepted; an exception leaves it false.
			bRet = APP.apiGetAttendListAndUpdateDB(0, handler);
		} catch (Exception e) {
		}
		return bRet;
	}

	/**
	 * Opens the loading dialog, then fetches news; on success the database is updated and the list
	 * reloaded, and on the first error status a cookie recovery request is tried. The dialog is
	 * closed on every path.
	 */
	private boolean sendNewsRequest() {
		openLoading();

		debug("sendNewsRequest.start");

		HttpHandler handler = new HttpHandler() {

			public void onCompleted(String body) {
				try {
					if (swipeRefresh != null)
						swipeRefresh.setRefreshing(false);

					JSONObject json = new JSONObject(body);
					String errorStatus = APP.jsonStatusCheck(json);

					debug("+++++++++ " + json);
					debug("+++++++++ " + errorStatus);

					if (errorStatus == null) {
						// 正常

						APP.dbmUpdateNewsList(json);
						// Rebuilds the list from the updated database rather than from the
						// response directly.
						reloadListView();
					} else {
						// 異常

						// 初回のみリカバリーしてみる
						if (newsAppLoadF == false) {
							// Set before recovery is sent so a second error response does not
							// trigger it again.
							newsAppLoadF = true;
							// リカバリかけてクッキーを更新する
							HttpHandler handler2 = new HttpHandler() {

								public void onCompleted(String body) {
									try {
										JSONObject json = new JSONObject(body);
										String errorStatus = APP
												.jsonStatusCheck(json);
										Log.d("", "**************recovery = "
												+ errorStatus);
										if (errorStatus == null) {

											JSONArray list = json
													.getJSONArray("list");

											if (list != null
													&& list.length() > 0) {
												// 接続に使うクッキーのリスト
												String cookies = "";
												for (int i = 0; i < list
														.length(); i++) {
													try {
														JSONObject json2 = list
																.getJSONObject(i);
														String cookie = "";

														cookie += json2
																.getString("name")
																+ "="
																+ json2.getString("value")
																+ ";";
														cookie += "expires="
																+ json2.getString("expires")
																+ ";";

														cookies += cookie;

														cookies += "___=___;";
														Log.d("", ""
																+ json2.getString("name"));
														/* CookieManagerにCookie追加する */
														CookieManager
																.getInstance()
																.setCookie(
																		"https://"
																				+ SharedData.mWelvatroServer,
																		cookie);
														// Each cookie is also given to CookieManager for the
														// server host and synced right away.
														APP.cookieSyncManager_sync();
													} catch (Exception e) {
														// A malformed entry is skipped; the remaining
														// entries are still processed.
														Log.d("", "error....");
														;
													}
												}
												SharedData.mCookies = "cookie_ver1___=___;"
														+ cookies;
												debug("cookies updated");
												Log.d("", "save2");
												// The rebuilt cookie string is stored with the
												// current account.
												APP.saveUserAccount(
														null,
														SharedData.mCurrentAccountNum);
											}

											closeLoading();
										}
									} catch (Exception e) {
										debug("sendNewsRequest:" + e);
									}
									closeLoading();
								}

								public void onFailed(String error) {
									debug("sendNewsRequest:" + error);
									closeLoading();
									if (swipeRefresh != null)
										swipeRefresh.setRefreshing(false);
								};
							};
							boolean bRet = false;
							// Recovery runs only when an account is selected.
							if (SharedData.mCurrentAccountNum > 0) {
								bRet = APP.apiRecovery(handler2);
								// Returning here skips the closeLoading below, leaving the dialog
								// open until handler2 closes it.
								if (bRet == true)
									return;
							}
						}
					}

				} catch (Exception e) {
					debug("sendNewsRequest:" + e);
				}
				closeLoading();
			}

			public void onFailed(String error) {
				debug("sendNewsRequest:" + error);
				closeLoading();
				if (swipeRefresh != null)
					swipeRefresh.setRefreshing(false);
			};
		};
		// If the API refuses the request, the dialog is closed at once and false is returned.
		boolean bRet = APP.apiNews(handler);
		if (bRet == false) {
			closeLoading();
			return false;
		}

		return true;
	}

	// DBを取得して
	// キャッシュを再取得
	private void reloadListView() {
		// Rereads the news from the database, clears the adapter, counts unread entries, makes the
		// new list current, resets paging and adds the first page, then publishes the count.
		debug2("*************** reloadListView.start");


		ArrayList<JSONObject> newsList2 = APP.dbmGetNewsList(true);

		// Cleared before the try, so any failure below leaves the list empty rather than stale.
		adp.clear();
		adp.notifyDataSetChanged();

		try {

			// Maps the previous list by news id; entries with a null or empty id are left out.
			HashMap<String, JSONObject> preparedList = new HashMap<String, JSONObject>();
			if (newsList != null) {
				for (int i = 0; i < newsList.size(); i++) {
					JSONObject newsItem = newsList.get(i);
					String newsId = ResponUtil.getJsonStringByName(newsItem,
							"newsid");
					if (newsId != null && newsId.length() > 0)
						preparedList.put(newsId, newsItem);
				}
			}

			int newNewsCount = 0;

			if (preparedList != null) {

				// If the database returned null, size() throws here and the catch logs it; with 12
				// entries of which 3 are unread, newNewsCount ends at 3.
				for (int i = 0; i < newsList2.size(); i++) {
					JSONObject newsItem = newsList2.get(i);


					if (ResponUtil.isUnReadNews(newsItem)) {
						newNewsCount++;
					}

				}

			}





			// newsList must be replaced before LogRequest, since addNewsList pages from newsList
			// and the reset count below.
			newsList = newsList2;


			// このタイミングでも追加
			newsListLOG = new ArrayList<JSONObject>();
			newsListCount = 0;
			// Adds the first ten entries to the adapter.
			LogRequest();



			// The unread count is published for the activity's menu.
			SharedData.mNewNewsCount = newNewsCount;
			TAB.invalidateOptionsMenu();

			adp.notifyDataSetChanged();
			// Posted so the menu refresh, redraw and today's count run after the list has
			// processed the change.
			listview.post(new Runnable() {
				@Override
				public void run() {
					TAB.invalidateOptionsMenu();
					listview.invalidate();
					getPrepareDataFromToday();
				}
			});

			newsList = newsList2;
			// 一応データがない場合も表示
			View noNewsText = rootView.findViewById(R.id.no_news);
			// The no-news text shows only when the list is empty.
			if (noNewsText != null) {
				if (newsList != null && newsList.size() > 0) {
					noNewsText.setVisibility(View.INVISIBLE);
				} else {
					noNewsText.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			debug("reloadListView listview set error e=" + e);
		}
	}

	/**
	 * Appends up to _num entries from newsList, starting at newsListCount and never past index 99
	 * or the list end; returns false when nothing is left to add. With 25 entries and _num 10,
	 * calls add 0–9, 10–19, then 20–24, and a fourth call returns false since 30 ≥ 25.
	 */
	private boolean addNewsList(int _num, boolean _loading) {

		// At most 100 entries are ever shown.
		if (newsListCount >= 100)
			return false;

		if (newsListCount >= newsList.size())
			return false;

		if (newsListCount >= newsList.size())
			return false;

		if (_loading == true)
			openLoading();

		// A string copy of the last news id, compared after the loop to see whether CheckNewsId
		// changed it.
		String lastNewsId = "" + SharedData.mLastNewsId;
		// 表示件数を表示
		for (int j = newsListCount; j < newsListCount + _num; j++) {
			// 最大数を超えたら帰る
			if (j >= newsList.size())
				break;
			if (j >= 100)
				break;

			JSONObject attend = newsList.get(j);

			JSONObject card = newsList.get(j);

			// ここでlastidを呼ぶ
			ResponUtil.CheckNewsId(attend);

			// The same entry is passed as both arguments.
			NewsItem item = new NewsItem(attend, card, false);

			adp.add(item);
		}

		// DBに変更あれば
		if (SharedData.mLastNewsId.equals(lastNewsId) == false) {
			// The account is saved only when the last id changed and an account is selected.
			if (SharedData.mCurrentAccountNum > 0) {
				Log.d("", "save3");
				APP.saveUserAccount(null, SharedData.mCurrentAccountNum);
			}
		}

		// Advanced by the full page size even when fewer were added, so 20 plus a partial page of
		// 5 gives 30.
		newsListCount += _num;

		return true;
	}

	/**
	 * Reads today's prepared attendance entries from the database, from 00:00:00 to 23:59:59 as
	 * unix times, then shows today's date and the count and toggles the info icon.
	 */
	private void getPrepareDataFromToday() {

		String unixtimeStart = Long.toString(ResponUtil.getUnixTimeToday(0, 0,
				0));
		String unixtimeEnd = Long.toString(ResponUtil.getUnixTimeToday(23, 59,
				59));
		debug("getPrepareDataFromToday " + unixtimeStart + "~" + unixtimeEnd);

		try {
			ArrayList<JSONObject> preparedList = APP
					.dbmGetPrepareAttendLogBetween(unixtimeStart, unixtimeEnd);
			// A null result leaves the date, count and icon unchanged.
			if (preparedList != null) {
				debug("getPrepareDataFromToday count=" + preparedList.size());

				if (rootView != null) {

					TextView newsDate = (TextView) rootView
							.findViewById(R.id.date);
					if (newsDate != null)
						newsDate.setText(ResponUtil.getToday(getText(
								R.string.today_date_format).toString()));

					TextView newsCount = (TextView) rootView
							.findViewById(R.id.todayCard);
					if (newsCount != null) {
						if (preparedList.size() > 0) {
							// Each % in the string resource is replaced by the count, so a count
							// of 3 turns every % into 3.
							newsCount.setText(getText(R.string.news_count).toString()
									.replaceAll("%",
											Integer.toString(preparedList.size())));

							final ImageView icon = (ImageView) rootView
									.findViewById(R.id.infomation);
							icon.setVisibility(View.VISIBLE);
						} else {
							newsCount.setText(getText(R.string.news_count_zero));
							final ImageView icon = (ImageView) rootView
									.findViewById(R.id.infomation);
							icon.setVisibility(View.GONE);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Downloads the URL's content through fetch and decodes it into a Drawable; returns null when
	 * the URL is malformed or the read fails.
	 */
	private Drawable ImageOperations(Context ctx, String url) {
		try {
			InputStream is = (InputStream) this.fetch(url);
			Drawable d = Drawable.createFromStream(is, "src");
			return d;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Object fetch(String address) throws MalformedURLException,
			IOException {
		URL url = new URL(address);
		// What URL.getContent returns depends on the content type's handler; ImageOperations
		// expects an InputStream.
		Object content = url.getContent();
		return content;
	}

	/**
	 * debug logs only when SharedData.DEBUG is set; debug2 always logs.
	 */
	private static void debug(String text) {
		if (SharedData.DEBUG == true)
			Log.d("Respon NewsFragment", text);
	}

	private static void debug2(String text) {
		Log.d("Respon NewsFragment", text);
	}

	/**
	 * A downward overscroll (scrollY > 0) adds the next page at most once a second; an upward pull
	 * beyond -200 only logs, though it moves readTime too and so delays the next page load.
	 */
	public void getOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		if (scrollY > 0) {
			// With events at 0 ms, 500 ms and 1200 ms, the first sets readTime to 1000, the second
			// is ignored, and the third loads again.
			if (readTime < System.currentTimeMillis()) {
				readTime = System.currentTimeMillis() + 1000;
				debug2("getOverScrolled_d");
				LogRequest();

			}

		} else if (scrollY < -200) {
			if (readTime < System.currentTimeMillis()) {
				readTime = System.currentTimeMillis() + 1000;
				debug2("getOverScrolled_u");

			}
		} else {
			if (readTimeStart < System.currentTimeMillis()) {
			}
		}
	}

	/**
	 * Pages the next ten entries from the local list; no network request is sent.
	 */
	void LogRequest() {
		addNewsList(10, false);
	}

	/**
	 * Collects the card ids of the next ten entries into a comma-separated list such as "a,b",
	 * requests their logs and disables the list; on completion appends the cards to newsListLOG
	 * and pages ten more entries.
	 */
	void LogRequest_OLD() {

		if (logRequestF)
			return;

		HttpHandler handler = new HttpHandler() {

			public void onCompleted(String body) {
				try {
					logRequestF = false;
					debug2("apiBahamaGetCardLog OK." + body);

					JSONObject json = new JSONObject(body);
					// card
					try {
						JSONArray jsonCardList = json.getJSONArray("card");
						if (jsonCardList != null && jsonCardList.length() > 0) {
							for (int i = 0; i < jsonCardList.length(); i++) {
								JSONObject jsonCard = jsonCardList
										.getJSONObject(i);
								if (jsonCard != null) {
									newsListLOG.add(jsonCard);
									JSONObject jsonLog = jsonCard
											.getJSONObject("log");
									if (jsonLog != null) {
										debug2("log = " + jsonLog);
									}
								}
							}
						}
					} catch (Exception e) {
					}
					// 件数増やしておく
					addNewsList(10, false);

				} catch (Exception e) {
					debug("apiBahamaGetCardLog:" + e);
				}

				listview.setEnabled(true);
			}

			public void onFailed(String error) {
				logRequestF = false;
				debug("apiBahamaGetCardLog:" + error);
				listview.setEnabled(true);
			}
		};

		// 途中で終了しているとnullもあり
		String cardList = null;
		// A missing card or cardid throws, which ends the loop; the ids gathered before it are
		// still sent.
		try {
			if (newsListCount >= newsList.size())
				return;

			for (int j = newsListCount; j < newsListCount + 10; j++) {
				// 最大数を超えたら帰る
				if (j >= newsList.size())
					break;
				JSONObject attend = newsList.get(j);
				if (attend != null) {
					JSONObject card = attend.getJSONObject("card");
					if (card != null) {
						String cardid = card.getString("cardid");
						if (cardid != null) {
							debug2("card " + j);
							if (cardList == null)
								cardList = "" + cardid;
							else
								cardList += "," + cardid;
						}
					}
				}

			}
		} catch (Exception e) {
		}

		// With no ids there is no request, and the list stays enabled.
		if (cardList == null || cardList.equals("") == true)
			return;

		debug2("cardList.... = " + cardList);
		// The list is disabled only when the request is accepted; both callbacks enable it again.
		if (APP.apiBahamaGetCardLog(cardList, handler)) {
			logRequestF = true;
			listview.setEnabled(false);
		}
	}

	public void swipeRefresh_setColorSchemeResources() {
		swipeRefresh.setColorSchemeResources(R.color.prg_c1, R.color.prg_c2,
				R.color.prg_c3, R.color.prg_c4);
	}

	/**
	 * Lets the anonymous layout listener remove itself from rootView's tree observer.
	 */
	public void removeGlobalOnLayoutListener(ViewTreeObserver.OnGlobalLayoutListener observer) {
		rootView.getViewTreeObserver()
				.removeOnGlobalLayoutListener(observer);
	}

	/**
	 * Builds an ASDialogFragment with this fragment as listener; the negative button is added only
	 * when its label is non-null. The request number is passed as its ordinal, which
	 * onMyDialog2Succeeded compares against. Returns false if the builder throws.
	 */
	private boolean showDialog(Context context, String title, String message,
			String button_positive, String button_negative,
			ResponUtil.ASDialigRequestNumber requestNumber) {

		boolean bret = false;
		try {
			if (button_negative == null) {
				new ASDialogFragment.Builder(this).title(title)
						.message(message).positive(button_positive)
						.setup(requestNumber.ordinal());
			} else {
				new ASDialogFragment.Builder(this).title(title)
						.message(message).positive(button_positive)
						.negative(button_negative).setup(requestNumber.ordinal());
			}

			bret = true;
		} catch (Exception e) {
		}

		return bret;
	}

	@Override
	public void onMyDialog2Cancelled(int requestNumber, Bundle userdata) {

	}

	@Override
	public void onMyDialog2Succeeded(int requestNumber, int selectWhich,
			Bundle userdata) {

		if (requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL
				.ordinal()) {

		} else if (requestNumber == ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_ADMIN_CREATE_CARD_SEND
				.ordinal()) {

		}
	}

	// カードのログを取得してからプレイヤーを起動する
	public void playerStartButton(final NewsItem item) {

		// Fetches the card log first; an error status shows the not-shareable dialog, and only
		// card types 2, 3, 4 and 6 go on. If checkAuthPlayerIgnoreStatus passes,
		// cardRequestByCardID takes over; when it accepts, the list stays disabled until its own
		// callbacks re-enable it.
		final String cardId = item.getCardId();
		final String attendNumber = item.getAttendNumber();
		HttpHandler handler = new HttpHandler() {
			public void onCompleted(String body) {
				try {
					debug("apiBahamaGetCardLog OK." + body);
					JSONObject json = new JSONObject(body);

					String error = APP.jsonStatusCheck(json);
					if (error != null) {
						showDialog(
								TAB,
								getText(
										R.string.dialog_msg_not_shareplayer_news_title)
										.toString(),
								getText(R.string.dialog_msg_not_shareplayer_news)
										.toString(),
								getText(R.string.dialog_btn_ok).toString(),
								null,
								ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);

					} else if (json.has("card") && !json.isNull("card")) {
						JSONArray cardlist = json.getJSONArray("card");
						if (cardlist != null && cardlist.length() > 0) {
							JSONObject card = cardlist.getJSONObject(0);

							debug("num:" + attendNumber);

							// 対象のカードタイプ以外は何もしない
							int cardtype = ResponUtil
									.getCardTypeNumber(attendNumber);
							// Other card types stop here with only a log line and the list enabled
							// again.
							if (cardtype != 2 && cardtype != 3
									&& cardtype != 4 && cardtype != 6) {
								debug("apiBahamaGetCardLog:" + body);
								listview.setEnabled(true);
								return;
							}

							cardRequestErrorStatusF = false;
							Log.d("", cardId + "," + attendNumber);
							Log.d("", "news player = " + card);
							if (ResponUtil.checkAuthPlayerIgnoreStatus(card,
									true) == true) {
								// When cardRequestByCardID returns false it has already re-enabled
								// the list, and this path falls through to the re-enable at the
								// end.
								if (cardRequestByCardID(attendNumber, cardId,
										card) == true) {
									listview.setEnabled(false);
									return;
								}
							} else {

								// The flag was reset above and only cardRequestByCardID sets it,
								// so this dialog is not stacked on the lost-card one.
								if (!cardRequestErrorStatusF) {
									showDialog(
											TAB,
											getText(
													R.string.dialog_msg_not_shareplayer_news_title)
													.toString(),
											getText(
													R.string.dialog_msg_not_shareplayer_news)
													.toString(),
											getText(R.string.dialog_btn_ok)
													.toString(),
											null,
											ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
								}
							}
						}
					}
				} catch (Exception e) {
					debug("apiBahamaGetCardLog:" + e);
				}
				listview.setEnabled(true);
			}

			public void onFailed(String error) {
				debug("apiBahamaGetCardLog:" + error);
				listview.setEnabled(true);
			}
		};

		// The list is disabled only when the request is accepted; both callbacks enable it again.
		if (APP.apiBahamaGetCardLog(cardId, handler) == true) {

			listview.setEnabled(false);
		}
	}

	/**
	 * Shows the same lost-card dialog used when card validation fails.
	 */
	public void newsLossCardError() {
		showDialog(TAB, getText(R.string.loss_card_error_title).toString(),
				getText(R.string.loss_card_error_message).toString(), getText(
						R.string.dialog_btn_ok).toString(), null,
				ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL);
	}

	// layout変更、ボタンの追加のための対応
	private void setActionBar() {
		// Resets the action bar to the custom-view-only mode; buttons are wired only when
		// newsDebugFlag is on, and in every case the activity's menu is rebuilt and the bar shown.
		final ActionBar actionBar = TAB.getSupportActionBar();

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		if (newsDebugFlag) {
			if (layoutId == R.layout.fragment_news) {
				// デバッグボタン
				LayoutInflater factory = TAB.getLayoutInflater();
				int retId = R.layout.actionbar_news_debug;
				View actionbarLayout = factory.inflate(retId, null);
				actionBar.setCustomView(actionbarLayout);

				// Looked up through the activity because the button sits in the action bar's
				// custom view, not in rootView.
				btnPreparedDebug = (Button) TAB
						.findViewById(R.id.btnActionDebug);
				btnPreparedDebug.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d("", "hit");
						TAB.openFragment(R.layout.fragment_news_webview);
					}
				});
			} else if (layoutId == R.layout.fragment_news_webview) {
				Log.d("", "webview btn");
				// The back button exists only in the web view bar; it is wired here only when
				// debug mode is on.
				Button btnClose = (Button) TAB
						.findViewById(R.id.btnActionWebViewBack);
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d("", "hit");

						// Same steps as setWebViewClose: player check, move to tab index 1, then
						// reopen the list fragment.
						TAB.PlayerMoveCheck();
						APP.moveTabIndex(0 + 1);
						TAB.openFragment(R.layout.fragment_news);

					}
				});
			}
		}

		TAB.onCreateOptionsMenu2();

		actionBar.show();
	}

	/**
	 * Configures the WebView with JavaScript, DOM storage, wide viewport and the app's user agent,
	 * exposes the activity to page scripts, sets the token and server URL cookies, then loads the
	 * page.
	 */
	void setWebPage(int _tab) {

		Log.d("", "setWebPage....");
		WebView webView = (WebView) rootView.findViewById(R.id.WebView);

		WebViewClient webClient = new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				debug("onPageStarted");
			}

			// ページ読込完了時処理
			public void onPageFinished(WebView view, String url) {
			}
		};

		WebChromeClient chromClient = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		};

		webView.setWebViewClient(webClient);
		webView.setWebChromeClient(chromClient);

		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString((APP.getUserAgent()));

		// Page scripts can call the activity's JavaScript-interface methods through the android
		// object.
		webView.addJavascriptInterface(TAB, "android");

		CookieManager cm = CookieManager.getInstance();

		// CookieManagerにCookie追加する
		String cookie = "";
		// Cookies are set before loadUrl so the first page request carries them.
		cookie = "bahamatoken=" + SharedData.mBahamatoken;
		cm.setCookie("https://webview-test.example/webview/test", cookie);
		Log.d("", "bahamatoken cookie set");

		cookie = "manabaurl=" + SharedData.mWelvatroUrl;
		cm.setCookie("https://webview-test.example/webview/test", cookie);
		Log.d("", "" + cookie);

		// Third-party cookies are allowed for this WebView so embedded content from other hosts
		// can keep its cookies.
		cm.setAcceptThirdPartyCookies(webView, true);

		webView.loadUrl("https://webview-test.example/webview/test");

	}

	/**
	 * Reloads the current page of the WebView inside rootView, keeping its cookies and settings.
	 */
	public void setWebViewReopen() {
		WebView webView = (WebView) rootView.findViewById(R.id.WebView);
		webView.reload();
	}

	/**
	 * Leaves the web view: runs the player check, moves to tab index 1 and reopens the news list
	 * fragment.
	 */
	public void setWebViewClose() {
		TAB.PlayerMoveCheck();
		APP.moveTabIndex(0 + 1);
		TAB.openFragment(R.layout.fragment_news);
	}

}
