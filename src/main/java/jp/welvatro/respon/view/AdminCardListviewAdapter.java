/*
 * Renders the admin card list, where each row is a date separator, an open card, a course or a
 * closed card, and the row type picks the layout and which fields are filled. Tapping a card's
 * play icon either checks and opens a room web view or starts PlayerActivity; for closed cards it
 * first fetches a fresh copy of the card from the server. The adapter shares state through static
 * SharedData fields (mAttendEntity, mPlayerStart, the room jump flags) and through its own
 * startPlayerF flag, which blocks a second launch while one is in progress. The Context passed in
 * must be a TabActivity, and course rows with icons also need it to be a FragmentActivity.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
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

public class AdminCardListviewAdapter extends ArrayAdapter<AdminCardItem> implements SectionIndexer {
	private LayoutInflater layoutInflater_;
	
	Context ctx;
	Handler mHandler;
	
	private int resId  = R.layout.admin_card_item;
	private int separetorResourceId = R.layout.admin_card_sep;
	/**
	 * Holds the child views found when a row is inflated so that recycled rows skip the lookups; a
	 * field is null when the inflated layout has no view with that id, which is why
	 * imgCardTypeIcon is null-checked before use.
	 */
	class ViewHolder {
		TextView txtAttendNumber;
		AsyncLoaderImageView imgCourseIcon;
		TextView txtTitle;
		TextView txtAttend;
		TextView txtTeacher;
		TextView txtMessage;
		TextView txtDate;
		TextView txtPlayStatus;
		ImageView imgPlayIcon;
		ImageView imgTweetIcon;
		TextView txtMemo;
		ImageView imgCardTypeIcon;
	}
	
	
	/**
	 * The passed layout id is given to ArrayAdapter and also replaces the default resId, so it
	 * becomes the layout for any item whose own resource id is 0.
	 */
	public AdminCardListviewAdapter(Context context, int textViewResourceId, List<AdminCardItem> objects) {
		super(context, textViewResourceId, objects);

		ctx = context;
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHandler = new Handler();
		resId = textViewResourceId;
		
		// Section names are the sorted keys of indexer, in ascending string order; indexer has
		// only just been created by its field initializer at this point.
		ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());
		Collections.sort(sectionList);
		
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
		
	}
	
	
	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();
	
	/**
	 * Maps a section index to a row position by looking up that section's name in indexer.
	 */
	@Override
	public int getPositionForSection(int position) {
		return indexer.get(sections[position]);
	}

	private String[] sections;
	@Override
	public Object[] getSections() {
		return sections;
	}
	/**
	 * Reports section 1 for every position.
	 */
	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}
	
		
	/**
	 * Builds one row: it picks the layout, reuses or inflates the view, then fills it by one of
	 * four branches (separator, open card, course, closed card) chosen by isEnabled and the final
	 * layout id.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		final AdminCardItem item = (AdminCardItem)getItem(position);
		Resources r = ctx.getResources();
		
		// The item's own layout id overrides the adapter default; the two card layouts are then
		// swapped for their _b variants when SharedData.checkCardType rejects the item's attend
		// number.
		int actualID = resId;
		if( item.getResourceId() != 0 ) {
			actualID = item.getResourceId();
		}
		
		/* checkCardType の結果でレイアウトを切り替える */
		if(actualID==R.layout.admin_card_item && !SharedData.checkCardType(item.getAttendNumber()+"")){
			actualID = R.layout.admin_card_item_b;
		}
		if(actualID==R.layout.admin_closed_card_item && !SharedData.checkCardType(item.getAttendNumber()+"")){
			actualID = R.layout.admin_closed_card_item_b;
		}
		
		// A recycled view is reused only when its id equals the chosen layout id; otherwise a new
		// view and holder are made and the holder is stored as the view's tag.
		if (view==null||view.getId()!=actualID) {
			view = layoutInflater_.inflate(actualID, null);
			holder = new ViewHolder();
			holder.txtAttendNumber = (TextView)view.findViewById(R.id.attend_number);
			holder.txtTitle = (TextView)view.findViewById(R.id.title);
			holder.txtAttend = (TextView)view.findViewById(R.id.attend);
			holder.txtTeacher = (TextView)view.findViewById(R.id.teacher);
			holder.txtMessage = (TextView)view.findViewById(R.id.message);
			holder.txtDate = (TextView)view.findViewById(R.id.date);
			holder.txtPlayStatus = (TextView)view.findViewById(R.id.play_status);
			holder.imgPlayIcon = (ImageView)view.findViewById(R.id.play_icon);
			holder.imgTweetIcon = (ImageView)view.findViewById(R.id.tweet_btn);
			holder.txtMemo = (TextView)view.findViewById(R.id.memo);
			holder.imgCardTypeIcon = (ImageView)view.findViewById(R.id.card_type_icon);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}

		// Separator rows get a freshly inflated separator view showing the startAccept date in
		// today_date_format, so the holder built above is not used for them.
		if( !isEnabled(position) ) {
			/* 区切り行 */
			view = layoutInflater_.inflate(separetorResourceId, null);
			((TextView)view.findViewById(R.id.date)).setText(item.getDateStringByName("startAccept",ctx.getText(R.string.today_date_format).toString()));
		}
		else if( actualID == R.layout.admin_card_item || actualID == R.layout.admin_card_item_b) {
			// Both numbers are derived from the item: cardType from the attend number and
			// cardTypec from the card's type C value; cardTypec 1 marks a room.
			int cardType = ResponUtil.getCardTypeNumber(item.getAttendNumber());
			int cardTypec = ResponUtil.getCardTypeC(item.getAttendCardTypeC());
			String _attendNumber = ResponUtil.formatAttendNumber(item.getAttendNumber());
			holder.txtAttendNumber.setText( _attendNumber );
			holder.txtDate.setText(item.getDateStringByName("startAccept",ctx.getText(R.string.news_date_format).toString()));
			
			{
				// The icon is set only when a string resource named attendType plus the card type
				// exists, e.g. attendType2 for type 2; otherwise the icon is left as it was.
				int attenid = ctx.getResources().getIdentifier("attendType" + cardType, "string", ctx.getPackageName() );
				
				if( attenid != 0 ) {
					if(holder.imgCardTypeIcon!=null){
						// Rooms always get the room icon whatever cardType is; other cards pick
						// the attendance (1), clicker (2) or questionnaire (3, 4, 6) icon, each in
						// a Japanese or English version, and any other type hides the icon.
						if(cardTypec == 1){
							if( SharedData.isJapanese() )
								holder.imgCardTypeIcon.setImageResource(R.drawable.icon_type_room);
							else
								holder.imgCardTypeIcon.setImageResource(R.drawable.icon_type_room_en);
						}else{
							if(cardType==1 ){
								if( SharedData.isJapanese() )
									holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance);
								else
									holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance_en);
							}else if(cardType==7 ){
								// Type 7 hides the normal icon and points the holder at the
								// card_type_icon7 view instead; because the holder is the view's
								// tag, that reassignment stays in place when this view is recycled
								// for another row.
								holder.imgCardTypeIcon.setVisibility(View.GONE);
								holder.imgCardTypeIcon = ((ImageView)view.findViewById(R.id.card_type_icon7));
								if(holder.imgCardTypeIcon!=null){
									if( SharedData.isJapanese() )
										holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance7);
									else
										holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance7_en);
									holder.imgCardTypeIcon.setVisibility(View.VISIBLE);
								}
							}else if(cardType==2 ){
								if( SharedData.isJapanese() )
									holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_cliker);
								else
									holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_cliker_en);
							}else if(cardType==3 || cardType==4 || cardType==6 ){
								if (SharedData.isJapanese())
									holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_questionnaire);
								else
									holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_questionnaire_en);
							}else{
								holder.imgCardTypeIcon.setVisibility(View.GONE);
							}
						}
						
					}
				} 
			}

			
			if( SharedData.isJapanese() ) {
				holder.txtTitle.setText(item.getCourseStringByName("nameloc"));
			} else {
				holder.txtTitle.setText(item.getCourseStringByName("nameint"));
			}
		
			
			// All optional widgets start hidden so a recycled view shows nothing from the row it
			// last displayed; the branches below make visible only what this item has.
			holder.txtPlayStatus.setVisibility(View.INVISIBLE);
			holder.imgPlayIcon.setVisibility(View.INVISIBLE);
			holder.imgTweetIcon.setVisibility(View.INVISIBLE);
			holder.txtAttend.setVisibility(View.INVISIBLE);
			holder.txtMessage.setVisibility(View.INVISIBLE);
			
			
			if( item.getLog() != null ) {

				// The count string's every % is replaced by the count, so a count of 12 turns %
				// into 12; replaceAll treats the count as a regex replacement, where $ and
				// backslash are special. Rooms show nothing when the count is 0, other cards
				// always show it.
				String t = item.getStringByName("answers_count");
				if(t!=null){
					if(cardTypec == 1){
						if(!t.equals("0")){
							t = ctx.getText(R.string.admin_room_attend_count).toString().replaceAll("%", t);
							holder.txtAttend.setText(t);
							holder.txtAttend.setVisibility(View.VISIBLE);
						}
					}else{
						t = ctx.getText(R.string.admin_attend_count).toString().replaceAll("%", t);
						holder.txtAttend.setText(t);
						holder.txtAttend.setVisibility(View.VISIBLE);
					}
				}
				
				/* 出席カード(1, 7)以外、またはルーム */
				if( (cardType!=1 && cardType!=7) || cardTypec == 1 ){

					// Non-room cards whose publish check fails show the not-published text in the
					// closed color; rooms always show the published text.
					if( !ResponUtil.checkPublishValidUntil(item.getEntity()) && cardTypec!=1 ) {
						holder.txtPlayStatus.setText(ctx.getText(R.string.admin_card_play_notpublish));
						holder.txtPlayStatus.setTextColor(r.getColor(R.color.asAttendEntryPlayCloseColor));
						
					} else {
						
						holder.txtPlayStatus.setText(ctx.getText(R.string.admin_card_play_publish));
						holder.txtPlayStatus.setTextColor(r.getColor(R.color.asAttendEntryPlayOpenColor));
					}

					// Message precedence: a pubmemo that is non-null, not empty and not the
					// literal text null is shown; otherwise memo is shown when it is non-null. The
					// same rule is repeated for the tweet text and the other branches below.
					if(item.getLogStringByName("pubmemo")!=null){
						if(item.getLogStringByName("pubmemo").equals("")||item.getLogStringByName("pubmemo")==null){
							if(item.getLogStringByName("memo")!=null){
								holder.txtMessage.setText(item.getLogStringByName("memo"));
								holder.txtMessage.setVisibility(View.VISIBLE);
							}
						}else if(!item.getLogStringByName("pubmemo").equals("null")){
							holder.txtMessage.setText(item.getLogStringByName("pubmemo"));
							holder.txtMessage.setVisibility(View.VISIBLE);
						}else{
							if(item.getLogStringByName("memo")!=null){
								holder.txtMessage.setText(item.getLogStringByName("memo"));
								holder.txtMessage.setVisibility(View.VISIBLE);
							}
						}
					}else{
						if(item.getLogStringByName("memo")!=null){
							holder.txtMessage.setText(item.getLogStringByName("memo"));
							holder.txtMessage.setVisibility(View.VISIBLE);
						}
					}
					
					
					holder.txtPlayStatus.setVisibility(View.VISIBLE);
					holder.imgPlayIcon.setVisibility(View.VISIBLE);
					holder.imgTweetIcon.setVisibility(View.INVISIBLE);
					
					// This cast throws ClassCastException unless the adapter was built with a
					// TabActivity.
					TabActivity ctxx = ((TabActivity)ctx);
					if(ctxx.checkCardType(item.getAttendNumber()+"")){
						// A new listener is set on each bind, replacing the one from the row this
						// view last showed, so the captured item always matches the row on screen.
						holder.imgPlayIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {

								// startPlayerF is shared by every row, so a tap is ignored while
								// any launch started by this adapter is still marked in progress.
								if ( startPlayerF ) {
									return;
								}

								if( SharedData.mPlayerStart == false ){
									// Rooms go through openAdminRoom, which reads the card id from
									// SharedData.mAttendEntity, so the entity has to be stored
									// first.
									if(cardTypec==1){
										SharedData.mAttendEntity = item.getEntity();
										openAdminRoom();
									}else{
										// The flag is set before startActivity and cleared right
										// after it returns; startActivity only queues the launch,
										// so the flag covers just this call.
										startPlayerF = true;
										
										SharedData.mAttendEntity = item.getEntity();
								
										final Intent intent = new Intent(ctx, PlayerActivity.class);
										ctx.startActivity(intent);
										startPlayerF = false;
									}
								}
							}
						});
					}else{
						// Cards that TabActivity.checkCardType rejects show no play status, play
						// icon or type icon and get no click listener.
						holder.txtPlayStatus.setVisibility(View.INVISIBLE);
						holder.imgPlayIcon.setVisibility(View.INVISIBLE);
						if(holder.imgCardTypeIcon!=null){
							holder.imgCardTypeIcon.setVisibility(View.INVISIBLE);
						}
					}
					
					// The share icon appears only when SharedData.mCurrentAccountNum is exactly 1
					// and the card passes TabActivity.checkCardType.
					if( SharedData.mCurrentAccountNum==1 && ctxx.checkCardType(item.getAttendNumber()+"")){
						holder.imgTweetIcon.setVisibility( View.VISIBLE );
						holder.imgTweetIcon.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {

								try {

									String memo="";

									if(item.getLogStringByName("pubmemo")!=null){
										if(item.getLogStringByName("pubmemo").equals("")||item.getLogStringByName("pubmemo")==null){
											if(item.getLogStringByName("memo")!=null){
												memo = item.getLogStringByName("memo");
											}
										}else if(!item.getLogStringByName("pubmemo").equals("null")){
											memo = item.getLogStringByName("pubmemo");
										}else{
											if(item.getLogStringByName("memo")!=null){
												memo = item.getLogStringByName("memo");
											}
										}
									}else{
										if(item.getLogStringByName("memo")!=null){
											memo = item.getLogStringByName("memo");
										}
									}


									String _attendNumber = ResponUtil.formatAttendNumber(item.getAttendNumber());
									// The tweet template has a memo placeholder %1$@ and an
									// attend-number placeholder %2$@; with no memo the memo
									// placeholder and its trailing newline are removed, so no
									// blank line is left.
									String txt = ctx.getText(R.string.tweet_message).toString();
									if(memo.equals("")){
										txt = txt.replace("%1$@\n", "");
									}else{
										txt = txt.replace("%1$@", ""+memo);
									}
									txt = txt.replace("%2$@", ""+_attendNumber);

									// The shared link is the server address with the attend
									// number, spaces removed, as its code parameter; e.g. a
									// formatted number 123 456 gives ?code=123456. The link and
									// the text are each URL-encoded in UTF-8 before they go into
									// the tweet intent URL, and any failure ends the tap with no
									// tweet.
									String tweetURL = "https://" + SharedData.GO_RESPON_SERVERNAME;
									String tweetURLTail =  _attendNumber.replace(" ","");
									tweetURLTail = URLEncoder.encode(tweetURL+"?code="+tweetURLTail,"UTF-8");
									txt = URLEncoder.encode(txt,"UTF-8");

									Uri uri = Uri.parse("https://twitter.com/intent/tweet?url="+tweetURLTail+"&text="+txt);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									ctx.startActivity(intent);
								} catch (Exception e) {

								}
							}
						});
					}
					
				}else if( cardType==1 || cardType==7 ){
					// Attendance cards (types 1 and 7) that are not rooms show only the memo text,
					// with no play status, play icon or share icon.
					try{
						if(item.getLogStringByName("pubmemo")!=null){
							if(item.getLogStringByName("pubmemo").equals("")||item.getLogStringByName("pubmemo")==null){
								if(item.getLogStringByName("memo")!=null){
									holder.txtMessage.setText(item.getLogStringByName("memo"));
									holder.txtMessage.setVisibility(View.VISIBLE);
								}
							}else if(!item.getLogStringByName("pubmemo").equals("null")){
								holder.txtMessage.setText(item.getLogStringByName("pubmemo"));
								holder.txtMessage.setVisibility(View.VISIBLE);
							}else{
								if(item.getLogStringByName("memo")!=null){
									holder.txtMessage.setText(item.getLogStringByName("memo"));
									holder.txtMessage.setVisibility(View.VISIBLE);
								}
							}
						}else{
							if(item.getLogStringByName("memo")!=null){
								holder.txtMessage.setText(item.getLogStringByName("memo"));
								holder.txtMessage.setVisibility(View.VISIBLE);
							}
						}
					}catch (Exception ex){}
				}
				
			}
		}

		else if (actualID == R.layout.admin_course_item) {
			
			// Logs the full course JSON with an indent of 4 when debug logging is on; a failure to
			// format it is ignored.
			try{
			debug("DEB=" + item.getEntity().toString(4));
			}catch (Exception ex){}

			if( SharedData.isJapanese() ) {
				holder.txtTitle.setText(item.getStringByName("nameloc"));
			} else { 
				holder.txtTitle.setText(item.getStringByName("nameint"));
			}
	
			
			if( SharedData.isJapanese() ) {
				holder.txtTeacher.setText(item.getStringByName("teacher"));
			} else {
				holder.txtTeacher.setText(item.getStringByName("teacherint"));
			}
			
			// With exactly one account the course time line is blanked; otherwise it shows the
			// time string built from the course entity.
			if(SharedData.mCurrentAccountNum==1){
				holder.txtMessage.setText("");
			}else{
				holder.txtMessage.setText(ResponUtil.getCourseTimeString(item.getEntity()));
			}
			
			// The icon path is appended to the welvatro server host. Nothing is loaded when
			// courseicon is null or empty.
			if( item.getStringByName("courseicon") != null && item.getStringByName("courseicon").length() > 0 ) {
				// The course icon view is looked up here, not when the row is inflated, and its
				// loader needs ctx to be a FragmentActivity.
				holder.imgCourseIcon = (AsyncLoaderImageView)view.findViewById(R.id.course_icon);
				String iconURL = "https://" + SharedData.mWelvatroServer + item.getStringByName("courseicon");
				holder.imgCourseIcon.loadImageUrl((FragmentActivity)ctx, iconURL);
			}

		}
		
		else if ( actualID == R.layout.admin_closed_card_item || actualID == R.layout.admin_closed_card_item_b) {
			
			// Closed cards fill the same widgets differently: txtDate holds datebegin, txtAttend
			// holds dateend plus a status word, and the answer count goes into txtTitle.
			int cardType = ResponUtil.getCardTypeNumber(item.getAttendNumber());
			int cardTypec = ResponUtil.getCardTypeC(item.getAttendCardTypeC());
			String _attendNumber = ResponUtil.formatAttendNumber(item.getAttendNumber());
			holder.txtAttendNumber.setText( _attendNumber );
			String dt ="";
			
			// The type icon is hidden first and made visible only inside the try below, so if
			// datebegin fails to format the icon stays hidden.
			if(holder.imgCardTypeIcon!=null){
				holder.imgCardTypeIcon.setVisibility(View.INVISIBLE);
			}
			
			{
				int attenid = ctx.getResources().getIdentifier("attendType" + cardType, "string", ctx.getPackageName() );
				
				if( ((TabActivity)ctx).checkCardType(item.getAttendNumber()+"") && attenid != 0 ) {
					ctx.getText(attenid).toString();
				}
			}
			
			try{
				dt = item.getDateStringByName("datebegin",ctx.getText(R.string.news_date_format).toString());
				holder.txtDate.setText(dt);
				
				if(holder.imgCardTypeIcon!=null){
					holder.imgCardTypeIcon.setVisibility(View.VISIBLE);
					if(cardTypec == 1){
						if( SharedData.isJapanese() )
							holder.imgCardTypeIcon.setImageResource(R.drawable.icon_type_room);
						else
							holder.imgCardTypeIcon.setImageResource(R.drawable.icon_type_room_en);
					}else{
						if(cardType==1 ){
							if( SharedData.isJapanese() )
								holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance);
							else
								holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance_en);
							
						}else if(cardType==7 ){
							holder.imgCardTypeIcon.setVisibility(View.GONE);
							holder.imgCardTypeIcon = ((ImageView)view.findViewById(R.id.card_type_icon7));
							if(holder.imgCardTypeIcon!=null){
								if( SharedData.isJapanese() )
									holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance7);
								else
									holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_attendance7_en);
								holder.imgCardTypeIcon.setVisibility(View.VISIBLE);
							}
						}else if(cardType==2 ){
							if( SharedData.isJapanese() )
								holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_cliker);
							else
								holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_cliker_en);
						}else if(cardType==3 || cardType==4 || cardType==6 ){
							if (SharedData.isJapanese())
								holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_questionnaire);
							else
								holder.imgCardTypeIcon.setImageResource(R.drawable.i24_icon_type_questionnaire_en);
						}else{
							holder.imgCardTypeIcon.setVisibility(View.GONE);
						}
					}
				}
				
				
			}catch (Exception ex){};
			
			try{
				// e.g. a dateend that formats to some date string shows as that date, a space,
				// then the admin_closed_card_dateend_status text.
				dt = item.getDateStringByName("dateend",ctx.getText(R.string.news_date_format).toString());
				holder.txtAttend.setText(dt + " " + ctx.getText(R.string.admin_closed_card_dateend_status).toString());
			}catch (Exception ex){}
			
			holder.txtPlayStatus.setVisibility(View.INVISIBLE);
			holder.imgPlayIcon.setVisibility(View.INVISIBLE);
			holder.txtMessage.setVisibility(View.INVISIBLE);
			
			
			if( item.getLog() != null ) {

				String t = item.getStringByName("answers_count");
				if(t!=null){
					// For rooms a zero count hides the title; any other count replaces each % in
					// the template, as in the open-card branch.
					if(cardTypec == 1){
						if(t.equals("0")){
							holder.txtTitle.setVisibility(View.INVISIBLE);
						}else{
							t = ctx.getText(R.string.admin_room_attend_count).toString().replaceAll("%", t);
							holder.txtTitle.setText(t);
						}
					}else{
						t = ctx.getText(R.string.admin_attend_count).toString().replaceAll("%", t);
						holder.txtTitle.setText(t);
					}
				}
				
				if(item.getLogStringByName("pubmemo")!=null){
					if(item.getLogStringByName("pubmemo").equals("")||item.getLogStringByName("pubmemo")==null){
						if(item.getLogStringByName("memo")!=null){
							holder.txtMessage.setText(item.getLogStringByName("memo"));
							holder.txtMessage.setVisibility(View.VISIBLE);
						}
					}else if(!item.getLogStringByName("pubmemo").equals("null")){
						holder.txtMessage.setText(item.getLogStringByName("pubmemo"));
						holder.txtMessage.setVisibility(View.VISIBLE);
					}else{
						if(item.getLogStringByName("memo")!=null){
							holder.txtMessage.setText(item.getLogStringByName("memo"));
							holder.txtMessage.setVisibility(View.VISIBLE);
						}
					}
				}else{
					if(item.getLogStringByName("memo")!=null){
						holder.txtMessage.setText(item.getLogStringByName("memo"));
						holder.txtMessage.setVisibility(View.VISIBLE);
					}
				}

				/* 出席カード(1, 7)以外、またはルーム */
				if( (cardType!=1 && cardType!=7) || cardTypec == 1 ){

					// Unlike open cards, closed rooms also take the not-published text when the
					// publish check fails.
					if (ResponUtil.checkPublishValidUntil(item.getEntity())) {
						holder.txtPlayStatus.setText(ctx.getText(R.string.admin_card_play_publish));
						holder.txtPlayStatus.setTextColor(r.getColor(R.color.asAttendEntryPlayOpenColor));
					} else {
						holder.txtPlayStatus.setText(ctx.getText(R.string.admin_card_play_notpublish));
						holder.txtPlayStatus.setTextColor(r.getColor(R.color.asAttendEntryPlayCloseColor));
					}
					holder.txtPlayStatus.setVisibility(View.VISIBLE);
					holder.imgPlayIcon.setVisibility(View.VISIBLE);
					
					TabActivity ACT = ((TabActivity)ctx);
					if(ACT.checkCardType(item.getAttendNumber()+"")){
						holder.imgPlayIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {

								// Checks run in order: a player already running, then this
								// adapter's in-progress flag, then the view's enabled state; the
								// flag is set and the view disabled before any work so a second
								// tap on this or another row is ignored.
								if( SharedData.mPlayerStart ) {
									return;
								}

								if( startPlayerF ) {
									return;
								}
								startPlayerF = true;
								
								if( v.isEnabled() == false ) {
									return;
								}

								v.setEnabled(false);

								// A closed room opens its web view right away: it marks the view
								// as admin, destroys the existing room web view, stores the card
								// id as the room to jump to, then opens the fragment, and it
								// releases the flag and the view straight after.
								if( cardTypec==1 ){
									SharedData.mAttendEntity = item.getEntity();
									SharedData.roomWebViewAdminF = true;
									ACT.roomWebViewDestroy();
									SharedData.jumpRoomID = ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "cardId");
									SharedData.moveGoToRoomWebViewF = true;
									ACT.openFragment(R.layout.fragment_room_webview);
									startPlayerF = false;
									v.setEnabled(true);
								}else{
									// For other cards requestCardAndStartPlayer takes over the
									// flag and the disabled view and releases both when its
									// request ends.
									requestCardAndStartPlayer(v,item.getEntity());
								}
							}
						});
					}else{
						holder.txtPlayStatus.setVisibility(View.INVISIBLE);
						holder.imgPlayIcon.setVisibility(View.INVISIBLE);
						if(holder.imgCardTypeIcon!=null){
							holder.imgCardTypeIcon.setVisibility(View.INVISIBLE);
						}
					}
				}

			}
		}

		return view;
	}
	
	/**
	 * Separator items are disabled, which also routes them to the separator branch in getView.
	 */
	@Override
	public boolean isEnabled(int position) {

		boolean ret = true;
		AdminCardItem item = getItem(position);
		if( item.isSep ) {
			ret = !item.isSep;
		}

		return ret;
	}
	
	/**
	 * Writes to logcat only when SharedData.DEBUG is true.
	 */
	private static void debug(String msg) {
		if (SharedData.DEBUG) {
			Log.d("Respon AdminCardListviewAdapter", msg);
		}
	}
	
	/**
	 * Set while a player launch or card request started from this adapter is running; every
	 * listener reads it, so one tap blocks all rows until it is cleared.
	 */
	private boolean startPlayerF = false;

	/**
	 * Fetches the latest copy of a closed card by its cardId and starts PlayerActivity with it.
	 * Returns whether the request was issued; when it was not, the flag and button are released
	 * here, and when it was, the handler releases them on each of its exit paths.
	 */
	public boolean requestCardAndStartPlayer(final View btn, final JSONObject baseCard){

		boolean requesting = false;

		try {

			final ResponApp APP = (ResponApp)((TabActivity)ctx).getApplication();

				HttpHandler handler = new HttpHandler() {

					@Override
					public void onCompleted(String query) {

						try {

							JSONObject jsonnode = new JSONObject(query);
							String status = APP.jsonStatusCheck(jsonnode);
							
							// Each early return below (non-null status, no card key, null card,
							// empty array) releases the flag and button without starting anything.
							if( status != null ){
								startPlayerF = false;
								btn.setEnabled(true);
								return;
							}

							if( !jsonnode.has("card") || jsonnode.isNull("card") ) {
								startPlayerF = false;
								btn.setEnabled(true);
								return;
							}

							final JSONArray list = jsonnode.getJSONArray("card");
							if( list==null || list.length() <= 0 ) {
								startPlayerF = false;
								btn.setEnabled(true);
								return;
							}

							// Only the first card in the response is used.
							final JSONObject carditem = list.getJSONObject(0);

							// When validation passes, the fetched card gets the original card's
							// attend_number and cardId and becomes SharedData.mAttendEntity, which
							// PlayerActivity is started with; when validation fails, TabActivity
							// shows its admin error dialog.
							if( APP.AdminCloseCardPlayerDataValidation(carditem) == true ) {

								debug("requestCardAndStartPlayer");

								try {
									// attend_number と cardId は元のカードから引き継ぐ
									String attendNumber = ResponUtil.getJsonStringByName(baseCard, "attend_number");
									String cardId = ResponUtil.getJsonStringByName(baseCard, "cardId");
									carditem.put("attend_number", attendNumber);
									carditem.put("cardId", cardId);

									SharedData.mAttendEntity = carditem;

									debug("START Player.");

									final Intent intent;
									intent = new Intent(ctx, PlayerActivity.class);
									ctx.startActivity(intent);
								} catch (Exception e) {
									// ignore
								}

								startPlayerF = false;
								btn.setEnabled(true);
							} else {
								startPlayerF = false;
								btn.setEnabled(true);
								TabActivity ACT = (TabActivity)ctx;
								if(null != ACT) {
									try {
										ACT.adminErrorDialog();
									} catch (Exception ex) {
										// ignore
									}
								}
							}
						} catch (Exception e) {
							startPlayerF = false;
							btn.setEnabled(true);
							debug("requestCardList:" + e);
						}
					}

					@Override
					public void onFailed(String query) {
						debug("requestCardList:" + query);
						startPlayerF = false;
						btn.setEnabled(true);
					}

				};

				// No request is sent while a player is already running, so requesting stays false
				// and the release at the end runs.
				if( !SharedData.mPlayerStart ) {

					requesting = APP.apiBahamaGetAttendCardByCardId(
							ResponUtil.getJsonStringByName(baseCard, "cardId"),
							handler);
				}

		} catch ( Exception e ) {
			
			debug("requestCard error e=" + e);
		}

		if( requesting != true ) {
			startPlayerF = false;
			btn.setEnabled(true);
		}

		return requesting;
	}

	/**
	 * Reads the card id from SharedData.mAttendEntity, so callers must set it first; errors are
	 * ignored.
	 */
	public void openAdminRoom(){
		
		try{
	
			roomMaxCheck(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "cardId"));
		}catch (Exception ex){}
	
	}
	
	/**
	 * Asks the chat-list API which rooms are active and opens the room web view for checkCardID
	 * only when it is found and not full. Does nothing when SharedData.mCurrentAccountNum is 0 or
	 * less; a failed request shows nothing.
	 */
	public void roomMaxCheck(final String checkCardID){
		final ResponApp APP = (ResponApp)((TabActivity)ctx).getApplication();
		final TabActivity ACT = ((TabActivity)ctx);
		
		if(SharedData.mCurrentAccountNum<=0){
			return;
		}
		try {
		HttpHandler handler = new HttpHandler() {
	
				@Override
					public void onCompleted(String query) {
	
					Log.d("","chatlist = " + query);
					if (query != null) {
						try {
							JSONObject jsonNode = new JSONObject(query);
							String status = APP.jsonStatusCheck(jsonNode);
							if(status == null){
								
								Log.d("","checkCardID = " +checkCardID);
	
								// The scan stops at the first entry whose cardId matches, marking
								// it found and, if its att_num is -1, full; an entry that cannot
								// be read also ends the scan.
								JSONArray activeArray = jsonNode.getJSONArray("activelist");
								boolean alreadyin = false;
								boolean isndq = false;
								for(int i =0;i< activeArray.length();i++){
									JSONObject obj;
									try{
	
										obj = activeArray.getJSONObject(i);
	
										String roomID = ResponUtil.getJsonStringByName(obj, "cardId");
										
										Log.d("",roomID+"");
										
										if(!roomID.equals(checkCardID)){
											continue;
										}
										alreadyin = true;
									}catch (Exception ex){
										break;
									}
									try{
										String is = ResponUtil.getJsonStringByName(obj, "att_num");
										if(is.equals("-1")){
											isndq = true;
										}
									}catch (Exception ex){}
									break;
								}
	
								// Not found gives the room error dialog; a full room gives the
								// full-room dialog, with the admin wording when
								// SharedData.mTeacher is 1; otherwise the room opens the same way
								// as in the closed-card tap.
								if(alreadyin==false){
	
									ACT.showDialog(ACT , ctx.getText(R.string.room_error_title).toString(), ctx.getText(R.string.room_error_message).toString(), ctx.getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL); 
								
								}else{
									if(isndq){
										if(SharedData.mTeacher!=null&&SharedData.mTeacher.equals("1")){
											ACT.showDialog(ACT , ctx.getText(R.string.room_in_manin_title).toString(), ctx.getText(R.string.room_in_manin_admin_message).toString(), ctx.getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL); 
										}else{
											ACT.showDialog(ACT , ctx.getText(R.string.room_in_manin_title).toString(), ctx.getText(R.string.room_in_manin_message).toString(), ctx.getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL); 
										}
									}else{
										
										SharedData.roomWebViewAdminF = true;
										ACT.roomWebViewDestroy();
										SharedData.jumpRoomID = checkCardID;
										SharedData.moveGoToRoomWebViewF = true;
										ACT.openFragment(R.layout.fragment_room_webview);
										
									}
								}
							}else{
								// A non-null status or any parse error, such as a missing
								// activelist, also shows the room error dialog.
								ACT.showDialog(ACT , ctx.getText(R.string.room_error_title).toString(), ctx.getText(R.string.room_error_message).toString(), ctx.getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL); 
							}
							
						} catch (Exception e) {
							ACT.showDialog(ACT , ctx.getText(R.string.room_error_title).toString(), ctx.getText(R.string.room_error_message).toString(), ctx.getText(R.string.dialog_btn_ok).toString(), null, ResponUtil.ASDialigRequestNumber.ASDIALOGREQ_NULL); 
						}
					}
					}
			
				@Override
					public void onFailed(String query) {
					}
			
				};
	
			// Joins the cardid of every local room row with commas and no trailing comma, e.g.
			// rows a, b and c give a,b,c; an empty table or a read failure gives an empty string.
			String tmpcardlist = ""; 
			ArrayList<JSONObject> roomList = null;
			try {
				roomList = APP.dbmSelectRoomTable();
			} catch (Exception ex) {
			}
			if (roomList != null) {
				try {
					for (int i = 0; i < roomList.size(); i++) {
						JSONObject tmp = roomList.get(i);
						tmpcardlist += ResponUtil.getJsonStringByName(tmp, "cardid");
						if(i!=roomList.size()-1) tmpcardlist += ",";
	
					}
				} catch (Exception ex) {
				}
			}
	
			Log.d("","roomMaxCheck22");
			Log.d("","cardlist22 = " +tmpcardlist);
			
			// The request carries the local room id list; the result arrives through the handler
			// above.
			APP.api_chatList(tmpcardlist, handler);
		
		
		} catch (Exception e) {
		}
	}
	
}
