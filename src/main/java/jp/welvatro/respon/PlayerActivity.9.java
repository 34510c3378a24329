package jp.welvatro.respon;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import java.util.HashMap;

import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.ResponUtil;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.ASDialogFragment;
import jp.welvatro.respon.view.FragmentPagerAdapter;
import jp.welvatro.respon.view.PlayerFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player screen. It loads the card and its log and then opens the WebSocket. Card types 3, 4 and 6
 * are always handled as one group, and type 2 on its own.
 */
public class PlayerActivity extends AppCompatActivity implements ASDialogFragment.OnASDialogListener {

    int mode;
    int viewMode;
    ResponApp APP;

    String mCardId, mSecretKey;
    boolean isAdminPlayer;
    boolean enableAdminPlayer;
    int mMyStarsTotal;
    int mMyStarsGrant;

    int mMyCardType;
    int mMyCardTypeEX;
    
    Boolean pausePlayerFlag;
    Boolean pausePlayerFlag2;
    
    int commentQueueCount;
    int commentQueueCountBase;
    /**
     * Holds -1 until the first star list is opened. After that it keeps the comment count from
     * before star filtering, and later opens do not overwrite it.
     */
    int commentQueueCountSTAR_BK;

    ViewPager PG;
    FragmentPagerAdapter PG_ADP;

    View bottomActionBarView;

    HashMap<String, JSONObject> forbiddenMap;

    PlayerFragment currentFragment, commentListFragment;
    
    int freeMaxPosts; // このカードは無料だと1アカウントあたり何件まで投稿できるか

    long tapTime; // BACKボタンの連打潰し用
    boolean player1STF;

    int commentListViewMode;
    int scrollViewCheckWait_Main;
    
    ////////////////////////////////////////////////////////////////////////////////////
    public void                 startWebSocketConnection                            ()
    {
        // The card request is sent first. Once it succeeds, three requests go out together: log,
        // stars and forbidden answers. Only the log reply goes on to connect the WebSocket. Any
        // step that fails reports code 99 unless a more specific code is given.
        debug("startWebSocketConnection");
        /////////////////////////////////////////////////////////
        // カード情報を取得し、WebSocketでの受信を開始する
        try {
        	
        	// Mode 1 marks that setup is under way. Every error path replaces it through
        	// onWebSocketError.
        	mode = 1;
        	
            /////////////////////////////////////////
   	        HttpHandler h = new HttpHandler() {
   	            @Override
   	            public void onCompleted(String response) {
   	                try {
   	                    JSONObject r = new JSONObject(response);
   	                    if(APP.jsonStatusCheck(r) != null) {
   	                    	onWebSocketError(99);
   	                    	return;
   	                    }
   	                    // getJSONArray throws when "card" is missing, which lands in the catch
   	                    // below and reports 99. An empty array reports 99 through the else branch.
   	                    JSONArray array = r.getJSONArray("card");
	             		if(array != null && array.length() > 0) {
	             			JSONObject entity = array.getJSONObject(0);

	             			// If either key is missing, nothing further happens: no error is
	             			// reported and no connection is made.
	             			if(entity.has("cardId") && entity.has("secretKey")) {
	            				mCardId = ResponUtil.getJsonStringByName(entity, "cardId");
	            				mSecretKey = ResponUtil.getJsonStringByName(entity, "secretKey");

	                            isAdminPlayer = ResponUtil.checkAccountRoleTeacher(SharedData.mAttendEntity);
                                
	                            /////////////////////////////////////////////////////////////////////
                                int bdat = ResponUtil.bruteForceAttackCheck(r);
                                // Check results 1, 2 and 3 map to error codes 95, 94 and 96. Any
                                // other result lets setup continue.
                                if(bdat == 1) {
	                            	onWebSocketError(95);
	                            	return;
                                } else if(bdat == 2) {
	                            	onWebSocketError(94);
	                            	return;
                                } else if(bdat == 3) {
	                            	onWebSocketError(96);
	                            	return;
                                }
                                
	             				debug("startWebSocketConnection OK cardId=" + mCardId);
	             				
	             				// The questions are stored before the follow-up requests are sent,
	             				// so the star button checks that read them see this card's
	             				// questions.
	             				if(entity.has("questions") && !entity.isNull("questions")) { SharedData.mAttendEntity.put("questions", entity.getJSONObject("questions")); }

                                HttpHandler h = new HttpHandler() {
            	                    @Override
            	                    public void onCompleted(String response) {
            	                        try {
            	                            JSONObject r = new JSONObject(response);
            	                            if(APP.jsonStatusCheck(r) != null) {
            	                            	onWebSocketError(99);
            	                            	return;
            	                            }
            	                            // A log reply without "card" ends quietly, with no
            	                            // error and no WebSocket.
            	                            if(!r.has("card") || r.isNull("card")) return;
            	                            JSONArray array = r.getJSONArray("card");
    	                             		if(array != null && array.length() > 0) {
    	    	             				JSONObject entity = SharedData.mAttendEntity;
    	                                    JSONObject ex = array.getJSONObject(0);
    			             				if(ex.has("log") && !ex.isNull("log")) {
    			             					entity.put("log", ex.getJSONObject("log"));
    			             					SharedData.mCommentEntity = ex.getJSONObject("log");
    			             					debug2("", "comment = " + ex.getJSONObject("log"));
    	                                    	
                                                /* フリーアカウント対応 */
    	                                    	try {
        			             					// A missing key throws here, and that also skips the
        			             					// limit dialog check. An empty value or the text
        			             					// "null" keeps the previous freeMaxPosts.
        			             					String fmp = ex.getJSONObject("log").getString("freeMaxPosts");
        			             					if(fmp != null && !fmp.equals("") && !fmp.equals("null")){
        			             						freeMaxPosts = Integer.parseInt(fmp);
        			             					}
        			             					checkGoRespon_LimitDialog2();
    	                                    	} catch(final Exception e) {  }
    	                                    	debug2("", "freeMaxPosts=" + freeMaxPosts);
    	                                    	
                                                PlayerFragment PFF = (PlayerFragment) PG_ADP.fragmentPtr;
                                                if(PFF != null)
                                                {
			             					        PFF.setTitle();
                                                }
                                                
                 				                try {
			                                        // Only card types 3, 4 and 6 recolor the page at
			                                        // position 1.
			                                        if(GetCardType() == 3 || GetCardType() == 6 || GetCardType() == 4) {
			                                            PlayerFragment PFFF = (PlayerFragment) PG_ADP.instantiateItem(PG, 1);
			                                            if(PFFF != null) {
				                                            PFFF.setBGColor();
			                                            }
			                                        }
                 				                } catch(final Exception e1) {  }
    			             				}
    			             				
    			             				/* メモ：回答可能必要な情報を満載 */
    			             				if(ex.has("authorized") && !ex.isNull("authorized")) {
    			             					entity.put("authorized", ex.getJSONArray("authorized"));
    			             				}
    			             				if(ResponUtil.getJsonStringByName(ex, "validUntil") != null) {
    			             					entity.put("validUntil", ResponUtil.getJsonStringByName(ex, "validUntil"));
    			             				}
    
    			             				/* メモ：回答数回答可否の情報 */
    			             				if(ResponUtil.getJsonStringByName(ex, "answers") != null) {
    			             					// The server's "answers" value is stored under a
    			             					// different key, "answers_count".
    			             					entity.put("answers_count", ResponUtil.getJsonStringByName(ex, "answers"));
    			             				}
    			             				
    			             				/* メモ：WebSocket接続シーケンス開始 */
   			             					connectWebSocket(mCardId, mSecretKey);
    			             			}
            	                        } catch(final Exception e) {
            	                        	onWebSocketError(99);
            	                        }
            	                    }
                    	            
               	                    @Override
                    	            public void onFailed(String response)
            	                    {
            	                    	onWebSocketError(99);
            	                    }
            	                };

                            	// If the log request cannot be sent, error 99 is reported, but the
                            	// star and forbidden requests below are still sent.
                            	if(!APP.apiBahamaGetCardLog(mCardId, h)) {
                            		onWebSocketError(99);
                            	}

                                h = new HttpHandler() {
                    	            @Override
                    	            public void onCompleted(String response) {
                    	                try {
                    	                    // Both counts are reset before parsing, so a parse
                    	                    // failure leaves 0 rather than stale values.
                    	                    mMyStarsTotal = 0;
            								mMyStarsGrant = 0;
                    	                    JSONObject r = new JSONObject(response);
                    	                    if(APP.jsonStatusCheck(r) == null) {
                    	                    	debug("Star OK. " + r.toString(4));
                        		                if(r.has("star") && !r.isNull("star")) {
        	                		                JSONObject star = r.getJSONObject("star");
        			             					if(ResponUtil.getJsonStringByName(star,"total") != null){
        				             					mMyStarsTotal = Integer.parseInt(ResponUtil.getJsonStringByName(star,"total"));
        			             					}
        			             					if(star.has("addto") && !star.isNull("addto")) {
        				             					JSONArray addto = star.getJSONArray("addto");
        				             					if(addto != null && addto.length() >0){
        				             						// The grant count is the number of entries in
        				             						// "addto", not a value read from the reply.
        				             						mMyStarsGrant = addto.length();
        				             					}
        			             					}
        			             				}
                        	                }
                    	                } catch(final Exception e) {  }
                    	            }
                    	            @Override
                    	            public void onFailed(String response)
                    	            {
                    	            	mMyStarsTotal = 0;
       									mMyStarsGrant = 0;
                    	            }
                    	        };
                    	        if (!APP.apiBahamaGetMaxStar(mCardId, h)) { mMyStarsTotal = 0; mMyStarsGrant = 0; }

                                h = new HttpHandler() {
                        	        @Override
                        	        public void onCompleted(String response) {
                        	            try {
                        	                JSONObject r = new JSONObject(response);
                        	                if(APP.jsonStatusCheck(r) == null) {
                        		                if(r.has("forbiddenAnswers") && !r.isNull("forbiddenAnswers")) {
                        			                JSONArray array = r.getJSONArray("forbiddenAnswers");
                        		                    if(array != null && array.length() > 0) {
                        		                        for(int i = 0;i<array.length();i++){
                        		                        	JSONObject forbiddenObj = array.getJSONObject(i);
                        		                        	debug(forbiddenObj.toString(4));

                        		                        	if(ResponUtil.getJsonStringByName(forbiddenObj,"id") != null){
                        			                        	String forbiddenId = ResponUtil.getJsonStringByName(forbiddenObj,"id");
                        			                        	// Entries are keyed by id, so a repeated id keeps
                        			                        	// the last entry. Entries without an id are skipped.
                        			                        	// A successful reply does not clear the map, so
                        			                        	// entries add to what is already there.
                        			                        	forbiddenMap.put(forbiddenId, forbiddenObj);
                        		                        	}
                        		                        }
                        		                    }
                        		                }
                        	                }
                        	            } catch(final Exception e) {  }
                        	        }
                        	        @Override
                        	        public void onFailed(String response)
                        	        {
                        	        	// The map is cleared only when the request fails.
                        	        	forbiddenMap.clear();
                        	        }
                        	    };
                        	    if (!APP.apiBahamaGetForbidden(mCardId, h)) { forbiddenMap.clear(); }
             			    }

                        }
	             	    else
	             	    {
	             		    onWebSocketError(99);
					    }
   	                } catch(final Exception e) {
   	                	onWebSocketError(99);
   	                }
   	            }
   	            
   	            @Override
                public void onFailed(String response)
   	            {
                	onWebSocketError(99);
   	            }

   	        };

   	        // This is the entry request. It uses the cardId already stored on the shared attend
   	        // entity.
   	        if(!APP.apiBahamaGetAttendCardByCardId(ResponUtil.getJsonStringByName(SharedData.mAttendEntity, "cardId"), h)) {
   	        	debug("startWebSocketConnection error.");
        		onWebSocketError(99);
        	}
        }
    	catch(final Exception e)
    	{
        	debug("startWebSocketConnection error=" + e);

    		onWebSocketError(99);
    	}
    }
    
    public void                   onWebSocketError                   (int result) {
    	// Once mode is 8, later errors are ignored. This keeps the mode from being overwritten and
    	// stops a second shutdown dialog.
    	if(mode == 8) return;
    	
	    // The mode takes the error code itself, for example 95, 94, 96 or 99.
	    mode = result;
		setShutdownDialog();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 戻るボタンを殺す
         switch (keyCode) {
              // BACK never reaches super, so the default back handling does not run. This screen
              // decides what back does.
              case KeyEvent.KEYCODE_BACK:
                  if(viewMode == 0) {
                	  actionBack();
                  } else {
                    debug2("", "++++++++++ player act pop10");
                    // Repeated BACK presses inside the guard window are dropped.
                    if(checkTapTime()) return false;
                	if(currentFragment != null) currentFragment.setActionBar_TITLE();
                	if(commentListFragment != null) commentListFragment.setActionBar_TITLE();
                    popFragment();
                  }
                  return false;
             default:
                  return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    public Resources getResources() {
        // Below API 25 every call returns a new wrapper. From 25 on, the plain resources are
        // returned.
        if (Build.VERSION.SDK_INT < 25) {
            return new ResourceFix(super.getResources());
        } else {
            return super.getResources();
        }
    }
    
    /**
     * Forces the system bool split_action_bar_is_narrow to read true. Every other id is passed
     * through.
     */
    private class ResourceFix extends Resources {

        private int targetId = 0;

        ResourceFix(Resources source) {
            super(source.getAssets(), source.getDisplayMetrics(), source.getConfiguration());
            // getIdentifier returns 0 when the name is not found, and 0 is never a valid resource
            // id.
            this.targetId = Resources.getSystem().getIdentifier("split_action_bar_is_narrow", "bool", "android");
        }

        @Override
        public boolean getBoolean(int id) throws Resources.NotFoundException {
            return targetId == id || super.getBoolean(id);
        }
    }
    
    public int GetCardType() {
    	return mMyCardType;
    }
    
    public int GetCardTypeEX() {
    	return mMyCardTypeEX;
    }
	
	 /**
	  * Opens a guard window. For example, setTapTime(500) at 1000 ms makes checkTapTime true until
	  * 1500 ms.
	  */
	 public void setTapTime(long millis){
		 tapTime = System.currentTimeMillis() + millis;
	 }
	 public Boolean checkTapTime(){
		 debug2("", "***** " + tapTime + " > " + System.currentTimeMillis());
		 return (tapTime > System.currentTimeMillis());
	 }
	 
	/**
	 * Shows the star button for type 2, or for types 3, 4 and 6 when exactly one question has no
	 * "choice". Admin players never get it.
	 */
	void setStarListButton() {
		int ct = GetCardType();

		debug2("", "************************** STAR BUTTON");
		// アカウントが管理者の場合はつけない
		if(isAdminPlayer()) return;
		if(enableAdminPlayer) return;

		boolean enableEx = false;
		if(ct == 2) {
			enableEx = true;
		} else if(ct == 3 || ct == 6 || ct == 4) {
			try {
				JSONObject q = SharedData.mAttendEntity.getJSONObject("questions");
				if(q != null) {
						int qcnt = 0;

						// Questions are read as q1..qN, where N is the key count. A key outside
						// that sequence throws, which leaves the button off.
						for (int i = 0; i < q.names().length(); i++) {
							JSONObject q2 = q.getJSONObject("q" + (i + 1));
							if (q2 != null) {
								if (q2.has("choice")) {
									//選択肢があるとき
								} else {
									qcnt++;
								}
							}
						}

						if (qcnt == 1) {
							//自由記述の数が１、選択肢なし問題１
							enableEx = true;
						}

					// When a single question is open and that question has choices, the button
					// stays off.
					if(SharedData.mEntryAnswer != null && SharedData.mEntryAnswer.length() == 1) {
						JSONObject q2 = q.getJSONObject(SharedData.mEntryAnswer.getString(0));
						if (q2.has("choice")) {
							//開いた時の質問で選択肢があるとき
							enableEx = false;
						}
					}

				}
			} catch(final Exception e) {  }
		}


		// enableExの場合、星を灯す
		if(enableEx) {
			Button btn = (Button) bottomActionBarView.findViewById(R.id.btnActionPlay2);
			if(btn != null) {
				// In view mode 6 the button stays hidden.
				if (viewMode == 6){
					btn.setVisibility(View.INVISIBLE);
				} else if (player1STF == true) {
					btn.setVisibility(View.VISIBLE);
				} else {
					btn.setVisibility(View.VISIBLE);
				}
				
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						debug2("", "++++++++++++++++ HIT!!");
						// A click opens the star list only while player1STF is set.
						if(player1STF == true){ // player1STFのときのみSTAR検索
							openStarCommentList("star");
						}
	   		        
					}
				});
			}
		
		}
		
		
	}
	
	
	/**
	 * Uses the same eligibility as setStarListButton, without the open-question check. When
	 * hidden, the button is GONE rather than INVISIBLE.
	 */
	void dispStarListButton(boolean isDisp) {
		int ct = GetCardType();

		// アカウントが管理者の場合はつけない
		if(isAdminPlayer()) return;
		if(enableAdminPlayer) return;

		boolean enableEx = false;
		if(ct == 2) {
			enableEx = true;
		} else if(ct == 3 || ct == 6 || ct == 4) {
			try {
				JSONObject q = SharedData.mAttendEntity.getJSONObject("questions");
				if(q != null) {
					int qcnt = 0;
					
					for(int i = 0; i < q.names().length(); i++) {
						JSONObject q2 = q.getJSONObject("q" + (i + 1));
						if(q2 != null) {
							if(q2.has("choice")){
								//選択肢があるとき
							} else {
								qcnt++;
							}
						}
					}
					
					if (qcnt == 1){
						//自由記述の数が１、選択肢なし問題１
						enableEx = true;
					}
					
				}
			} catch(final Exception e) {  }
		}

		
		// enableExの場合、星を灯す
		if(enableEx) {
			Button btn = (Button) bottomActionBarView.findViewById(R.id.btnActionPlay2);
			if(btn != null) {
				if (isDisp == true){
					btn.setVisibility(View.VISIBLE);
				} else {
					btn.setVisibility(View.GONE);
				}
			}
		
		}
		
	}


	

    /**
     * Refreshes counts only when the current entry stack is a star search.
     */
    void setStarList_Counter() {
    	Log.d("", "**************************** StarCount " + viewMode);
    	try {
        	int ct = GetCardType();    		
        	
    		boolean enableEx = false;
    		if(SharedData.mEntryAnswer != null) {
    			// 自由記述の方もまず(2)以上あるかチェックし場合分けする


    			int posS = 0;
    			int posTai = 1;
    			
    			// The index pair depends on stack length. With more than 4 entries, indexes 2 and
    			// 3 are used. With 2 to 4 entries, indexes 0 and 1 are used. A single entry is
    			// checked at index 0.
    			if (SharedData.mEntryAnswer.length() >= 2){
	    			if (SharedData.mEntryAnswer.length() > 4) {
	    				posS = 2;
	    				posTai = 3;
	    			} else {
	    				posS = 0;
	    				posTai = 1;
	    			}
	    			//----------------------------------------------
	    			String cMark = SharedData.mEntryAnswer.getString(posS);
	    			String cMark2 = SharedData.mEntryAnswer.getString(posTai);
	    			
			    	Log.d("", "**************************** StarCount2 " + cMark + ","+cMark2+"," + SharedData.mEntryAnswer.length() );
	
			    	
			    	try {
		             	// A matching choice turns the answer into its 1-based position. For
		             	// example, with choices ["A","B"], the answer "B" becomes "2".
		             	JSONObject q = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(cMark);
		                 if(q != null && q.has("choice") && !q.isNull("choice")) {
		                	  JSONArray choices = q.getJSONArray("choice");
		                	  final int cSize = choices.length();
		              	      for(int i = 0; i < choices.length(); i++) {
		              	    	 String choice = choices.getString(i);
		            	    	 if(choice != null && choice.equals(cMark2)){
		            	    		 cMark2 = Integer.toString((i+1));
		            	    		 break;
		            	    	 }
		              	      }
		                 }
			    	} catch(final Exception e) { }
			    	
					
			    	Log.d("", "**************************** StarCount3" );
					// Types 3, 4 and 6 count as a star search if either entry is STAR, ignoring
					// case. Type 2 checks only the first entry.
					if(ct == 3 || ct == 6 || ct == 4) {
							if(cMark.toUpperCase().equals("STAR")){
								Log.d("", "**************************** StarCount6b");
								enableEx = true;
							}
							if(cMark2.toUpperCase().equals("STAR")){
								Log.d("", "**************************** StarCount6");
								enableEx = true;
							}
					} else if(ct == 2 && cMark.toUpperCase().equals("STAR")) {
						Log.d("", "**************************** StarCount6b");
						enableEx = true;
					}
					
					
		
				} else {
					//------------------------------------------------------------
					// 以前の自由記述の場合の処理
					//------------------------------------------------------------
		            	Log.d("", "**************************** StarCount4" );
		    			if(SharedData.mEntryAnswer.getString(0).toUpperCase().equals("STAR")) {
		    				Log.d("", "**************************** StarCount5" );
		    				enableEx = true;
		    			}
				}
			}
	
			// enableExの場合、星を灯す
			if(enableEx) {
				Log.d("", "**************************** StarCount7" );
		        if(bottomActionBarView != null) {
	        		Log.d("", "**************************** StarCount8" );
					debug2("", "********** getAggregationViewCount() E="+getAggregationViewCount());
          	    	// refreshEntryCount is run as if in view mode 5, and then the real mode is put
          	    	// back.
          	    	int tmpVm = viewMode;
        	    	viewMode = 5;
					refreshEntryCount();

		    		viewMode = tmpVm;
		        	Log.d("", "**************************** StarCount9  " + commentQueueCount + "/" + commentQueueCountBase);
		        }
			}
		
		} catch(final Exception e) {  }
    }
    
    /**
     * Adds s to the entry stack and opens the comment list with the star button hidden. Also
     * pauses autoplay.
     */
    public  void openStarCommentList                   (String s) {
    	
    	// 連打ガード
        if(checkTapTime()) return;

        
        // In view mode 4 the top fragment is popped first. This happens even when s turns out to
        // be null.
        if(viewMode == 4) {
            getSupportFragmentManager().popBackStack();
        }
       
        if(s == null) return;
        if(SharedData.mEntryAnswer == null) {
        	SharedData.mEntryAnswer = new JSONArray();
        	SharedData.mEntryAnswer.put(s);
        } else {
        	Log.d("", "******** len = "+SharedData.mEntryAnswer.length() + "," + viewMode);
        	
	    	// From view mode 0 the stack starts over. In other modes s is appended to the existing
	    	// entries.
	    	if(viewMode == 0) {
	    		SharedData.mEntryAnswer = new JSONArray();
	    	}
	    	SharedData.mEntryAnswer.put(s);
	    		
        }
        
        debug2("", "CHECK openCommentList! STAR!!");
        commentListViewMode = 0;
        scrollViewCheckWait_Main = 1;
    	openFragment(R.layout.fragment_player_comment_list);
    	
    	
    	Button btn = (Button) bottomActionBarView.findViewById(R.id.btnActionPlay2);
		if(btn != null) {
			btn.setVisibility(View.INVISIBLE); // star検索のstopボタンはINVISIBLE
		}
    	
        if(bottomActionBarView != null){
        	// -1 means no count has been saved yet.
        	if (commentQueueCountSTAR_BK == -1){
    			commentQueueCountSTAR_BK = commentQueueCount;
        	}
    	    
        	
        	// The base is the aggregation total and the count is the current view count. Both are
        	// read before the refresh below.
        	commentQueueCountBase = getAggregationTotal();
        	commentQueueCount  = getAggregationViewCount();
        	
    		
    		int tmpVm = viewMode;
        	viewMode = 5;
			refreshEntryCount();

    		viewMode = tmpVm;
        	
        }
        
    	invalidateOptionsMenu();
    	
    	//---------------------------------------------------------------------------------------
    	// オートプレイを一旦停止
    	//---------------------------------------------------------------------------------------
		debug2("", "pausePlayerFlag3?" + viewMode + "," + mode + "," + pausePlayerFlag2);
		
		// The first star open records in pausePlayerFlag whether the player was in mode 4
		// (playing) before pausing it. Later opens only pause and keep that record.
		if (pausePlayerFlag2 == false){
			pausePlayerFlag2 = true;
			pausePlayerFlag = false;
			if (mode == 4){
				pausePlayerFlag = true;
		    	pausePlayer();
				debug2("", "set");
			}
		} else {
			if (mode == 4){
				pausePlayer();
			}
		}
    	
    	
        if(SharedData.mEntryAnswer != null) {
			debug("openCommentList stack=" + SharedData.mEntryAnswer.length());
        }
		
    	
    }
    
    
}
