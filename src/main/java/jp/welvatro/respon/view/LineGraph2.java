/*
 * Draws an animated line graph of answers. setParam records, per choice, the answer positions at
 * which that choice appeared, as cumulative counts in lineData with per-choice totals in
 * lineTotal. onDraw plots each choice's cumulative ratio per position and, over several draws,
 * extends the lines toward the column picked by setSelectChoice by moving drawTime, with that
 * choice's icon from the parent PlayerFragment at each line tip. checkGraph reports whether that
 * movement is still in progress. setParent must be called before drawing with choices, and
 * setQuestionName before counting.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import jp.welvatro.respon.common.SharedData;

import org.json.JSONArray;

//////////////////////////////////////////////////////////////////////////////////////////////
// 折れ線グラフ描画
public class LineGraph2 extends View {
	static int LINE_SELECT_NUM = 17;
	static int LINE_USER_NUM = 1024;
	/**
	 * One RGB triple per line index, read at a × 3; the colours repeat every four lines.
	 */
	static int []colorTBL = {
		245,64,103,
		255,186,0,
		0,190,234,
		152,208,0,
		245,64,103,
		255,186,0,
		0,190,234,
		152,208,0,
		245,64,103,
		255,186,0,
		0,190,234,
		152,208,0,
		245,64,103,
		255,186,0,
		0,190,234,
		152,208,0,
		255,0,0,
		255,0,0,
	};
	boolean drawCalcFlag = false;
	/**
	 * Current horizontal progress as a fractional column count, moved toward selectChoiceID by
	 * onDraw. Its integer part sets how many columns are drawn, and its fraction sets how far the
	 * last segment reaches.
	 */
	float drawTime = 0;
	int userCnt = 0;
	float lineTime = 0;
	int selectChoiceID = 0;
	int LINE_BASE_YPOS = 500;
	int LINE_BASE_XPOS = 1000;

	private Paint mPaint = new Paint();
	int debugCount = 0;
	long oldDrawTime = 0;

	PlayerFragment parentPtr = null;

	int maxLineCnt = 1;
	/**
	 * lineData[choice][position] counts that choice's answers at that position or earlier, and
	 * lineTotal[choice] counts all of its answers. Their ratio therefore reaches 1.0 at the last
	 * position.
	 */
	int lineData[][];
	int lineTotal[];
	int selectNum = 0;
	String qName = "";

	public LineGraph2 (Context context) {
		this(context, null);
	}

	public LineGraph2 (Context context, AttributeSet attrs) {
		super(context, attrs);

		lineTime = 0;
		drawTime = 0;
		lineData = new int[LINE_SELECT_NUM][LINE_SELECT_NUM + 1];
		lineTotal = new int[LINE_SELECT_NUM + 1];
		for(int a=0;a < LINE_SELECT_NUM;a++) {
			lineTotal[a] = 0;
			for(int b=0;b < LINE_SELECT_NUM + 1;b++) {
				lineData[a][b] = 0;
			}
		}
		oldDrawTime = System.currentTimeMillis();
	}

	public void setParent(PlayerFragment ptr) {
		parentPtr = ptr;
	}

	@Override
		public void onDraw(Canvas canvas) {
			canvas.scale(1.0f, 1.0f);
			canvas.drawColor(Color.argb(255, 255, 255, 255));
			
			int sX = canvas.getWidth();
			int sY = canvas.getHeight();
			int fW = 0;
			//位置決定値を計算する
			LINE_BASE_XPOS = 50;
			LINE_BASE_YPOS = sY - 30;
			// Pixel height of a ratio of 1.0. A point sits at LINE_BASE_YPOS - count × fW / total,
			// using integer division.
			fW = (LINE_BASE_YPOS - 40);
			int posOffsetY = 10;
			// With sX 1080 and selectNum 4, (1080 - 80) / 5 = 200, so labels 1 to 4 sit at x 250,
			// 450, 650 and 850. Column b is plotted above label b + 1.
			int posOffsetX = (sX - LINE_BASE_XPOS - 10 - 20) / (selectNum + 1);
			//X軸・Y軸を描画する
			mPaint.setColor(Color.argb(255, 0, 0, 0));
			mPaint.setStrokeWidth(1.0f);
			canvas.drawLine(LINE_BASE_XPOS, 0, LINE_BASE_XPOS, LINE_BASE_YPOS, mPaint);
			canvas.drawLine(LINE_BASE_XPOS, LINE_BASE_YPOS, sX - 10, LINE_BASE_YPOS, mPaint);
			mPaint.setTextSize(20);
			//「100%」ラベルを描画する
			canvas.drawText("100%", 0, LINE_BASE_YPOS - fW - 20 - posOffsetY, mPaint);
			//「 50%」ラベルを描画する
			canvas.drawText(" 50%", 0, LINE_BASE_YPOS - (fW / 2) - 20 - posOffsetY, mPaint);
			
			//選択肢ラベルを描画する
			if(selectNum > 0) {
				mPaint.setTextSize(30);
				for(int a=1	;a < selectNum + 1;a++) {
					canvas.drawText("" + a, LINE_BASE_XPOS + (posOffsetX * a), LINE_BASE_YPOS + 30, mPaint);
				}
			}
			mPaint.setTextSize(30);
			//Y軸のグラフを描画する
			int drawjStartPos = (int)drawTime + 1;
			int drawjS = drawjStartPos - LINE_SELECT_NUM;
			boolean baseup = false;
			//限界を突破する場合に下側からフレームインさせる
			if(drawjS < 0) {
				drawjS = 0;
				baseup = false;
			}
			else {
				baseup = true;
			}
			int drawjE = drawjStartPos;

			float pof = drawTime - (int)drawTime;
			if(pof < 0) {
				pof = 0;
			}
			// Lines are drawn from the last choice down to the first, so lower indexes end up on
			// top.
			for(int a=(selectNum - 1);a >= 0;a--) {

				mPaint.setColor(Color.argb(255, 255, 0, 0));
				
				//割合計算の分母（ゼロ除算防止）
				int total = lineTotal[a];
				// A choice with no answers gets a total of 1, so its line stays on the baseline.
				if(total <= 0) {
					total = 1;
				}
				int oldposY = 0;
				int oldposX = 0;
				//新しい線を引くときは現経過割合に合わせて下側からフレームインさせる
				if(baseup) {
					oldposX = LINE_BASE_XPOS + (int)(-posOffsetX * pof);
					if(drawjS <= 0) {
						oldposY = LINE_BASE_YPOS;
					}
					else {
						oldposY = LINE_BASE_YPOS - (lineData[a][drawjS - 1] * fW / total);
					}
				}
				else {
					oldposX = LINE_BASE_XPOS;
					if(drawjS <= 0) {
						oldposY = LINE_BASE_YPOS;
					}
					else {
						oldposY = LINE_BASE_YPOS - (lineData[a][drawjS] * fW / total);
					}
				}

				//描画を開始する
				for(int b=drawjS;b < drawjE;b++) {
					//通常のラインを描画する
					int curposX = oldposX;
					int curposY = oldposY;
					if(b != (drawjE - 1)) {
						curposX = oldposX + (posOffsetX * 1);
						curposY = LINE_BASE_YPOS - ((lineData[a][b] * fW / total));
					}
					//経過途中の点を描画する
					else {
						// The tip is interpolated linearly: x moves pof of a column, and y moves
						// pof of the way from the previous point to this column's value.
						curposX = oldposX + (int)((posOffsetX * 1) * pof);
						curposY = (int)((-(lineData[a][b] * fW / total) - (oldposY - LINE_BASE_YPOS )) * pof);						
						curposY += oldposY;
						
						canvas.drawBitmap(parentPtr.getIconImageS(a), curposX - 16, curposY - 16, mPaint);
					}
					mPaint.setStrokeWidth(5.0f);
					mPaint.setColor(Color.argb(160, colorTBL[a * 3], colorTBL[(a * 3) + 1], colorTBL[(a * 3) + 2]));
					canvas.drawLine(oldposX, oldposY, curposX, curposY, mPaint);
					//現在の最新の経過とする
					oldposY = curposY;
					oldposX = curposX;
					//データ値の描画
					if(b == (drawjE - 1)) {
						mPaint.setColor(Color.rgb(255, 255, 255));
						int posOffsetY2 = 0;
						//重なりのある場合のみわける
						if(b > 0) {
							// For each lower-index line whose ratio at the previous column matches
							// this one, the icon shifts 16 px: down if its count exceeds half its
							// total, up otherwise.
							for(int c=0;c < a;c++) {
								//他のラインとの重なり位置を計算する
								float oldF1 = (float)lineData[a][b - 1] / lineTotal[a];
								float oldF2 = (float)lineData[c][b - 1] / lineTotal[c];
								if(oldF1 == oldF2) {
									if(lineData[a][b - 1] > (total / 2)) {
										posOffsetY2 -= 16;
									}
									else {
										posOffsetY2 += 16;
									}
								}
							}
						}

						canvas.drawBitmap(parentPtr.getIconImageS(a), curposX - 16, (curposY - 16) -  posOffsetY2, mPaint);
						if(b > 0) {
							mPaint.setColor(Color.rgb(0, 0, 0));
						}
					}
				}
			}
			////////////////////////////////////////////////////////////////
			long dCount = (System.currentTimeMillis() - oldDrawTime) * 4;
			oldDrawTime = System.currentTimeMillis();
			if(dCount > 1000)dCount = (long)1000;
			// Movement stops, and checkGraph turns false, only when drawTime sits exactly on
			// selectChoiceID. Otherwise drawTime steps toward that value and is clamped so it does
			// not overshoot.
			if(pof == (float)0 && (int)drawTime == selectChoiceID) {
				drawCalcFlag = false;
			}
			else {
				if(selectChoiceID == 0) {
					drawTime -= (dCount / 1000.0f) * 2.0f;
					if(drawTime < 0) {
						drawTime = 0.0f;
					}
				}
				else {
					if(drawTime > selectChoiceID) {
						drawTime -= (dCount / 1000.0f) * 2.0f;
						if(drawTime < selectChoiceID) {
							drawTime = selectChoiceID;
						}
					}
					else if(drawTime < selectChoiceID) {
						drawTime += (dCount / 1000.0f) * 2.0f;
						if(drawTime > selectChoiceID) {
							drawTime = selectChoiceID;
						}
					}
				}
			}
			////////////////////////////////////////////////////////////////
			//元に戻す
			mPaint.setTextSize(30);
			mPaint.setColor(Color.rgb(0, 0, 0));
		}
	/**
	 * The index is shifted by one, so -1 rewinds to column 0. Ids outside 0..16 or above selectNum
	 * are ignored; with selectNum 4, 3 is accepted as column 4 but 4 is ignored. Resetting
	 * oldDrawTime keeps the first step from using time that passed before the change.
	 */
	public void  setSelectChoice(int id) {
		id++;//配列と選択肢番号の違いを吸収
		if(id < LINE_SELECT_NUM && id >= 0) {
			if(id < selectNum + 1) {
				if(selectChoiceID != id) {
					selectChoiceID = id;
					drawCalcFlag = true;
					oldDrawTime = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Each answer is matched by string against the question's choice list from SharedData. Choice
	 * b at position a adds 1 to lineTotal[b] and to lineData[b][a..choiceCount]. With choices X,
	 * Y, Z and answers Y, X, Y fills columns 0–3 of row 1 and X fills columns 1–3 of row 0.
	 * Counting stops after LINE_USER_NUM calls, and userCnt grows even when the lookup throws.
	 */
	public void setParam(JSONArray jResp) {
		if(userCnt >= LINE_USER_NUM)return;

		drawCalcFlag = true;
		try {
			JSONArray wAttendPly = SharedData.mAttendEntity.getJSONObject("questions").getJSONObject(qName).getJSONArray("choice");
			for(int a=0;a < jResp.length();a++) {
				//回答を取り出す
				String aStr = jResp.get(a).toString();
				Log.d("", "" + aStr);
				for(int b=0;b < wAttendPly.length();b++) {
					String wStr = "" + wAttendPly.get(b);
					if(aStr.equals(wStr)) {
						Log.d("","a = " + b);
						//グラフを更新する
						lineTotal[b] ++;
						for(int c=a;c < (wAttendPly.length() + 1);c++) {
							lineData[b][c]++;
							int tmp = lineData[b][c];
							if(tmp > maxLineCnt) {
								maxLineCnt = tmp;
							}
						}
						 break;
					}
				}
			}
		}
		catch(Exception e){}
		userCnt++;

	}
	public boolean checkGraph() {
		return drawCalcFlag;
	}
	public void setSelectNum(int tmp) {
		selectNum = tmp;
	}
	public void setQuestionName(String tmp) {
		qName = tmp;
	}
	/**
	 * Jumps back to column 0 without animation. selectChoiceID is kept, so later draws grow the
	 * lines toward it again.
	 */
	public void resetPosition() {
		drawTime = 0;
	}
}
