/*
 * Plays a frame-by-frame cut-out animation. startAnimetion or startAnimetion2 loads twelve JSON
 * asset arrays of per-frame part data and one sprite sheet, derives scale factors and a screen
 * offset from the current view size, and starts a 20 ms Timer. Each tick posts to mHandler, which
 * invalidates the view until endAnimF is set. onDraw then draws the frame at frameNo, cutting each
 * part out of the sheet and placing it with a scale, a rotation and a pivot, and advances frameNo.
 * getAnimData and getAnimFrame map the global frame number across arrays 1 to 11, and the attach
 * and detach hooks pause and resume the timer without resetting frameNo.
 */
package jp.welvatro.respon.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import jp.welvatro.respon.R;
import jp.welvatro.respon.ResponApp;

import org.json.JSONArray;

public class KoizumiView extends View{
	ResponApp APP;
	
	boolean debugMode = false;
	
	//設定テーブル
	static final int iPartNo = 0x00;
	/**
	 * Each part entry in a frame is a JSON array, and these constants give positions within that
	 * array as read in onDraw.
	 */
	static final int iImageNo = 0x01;
	static final int iSouX = 0x02;
	static final int iSouY = 0x03;
	static final int iSouW = 0x04;
	static final int iSouH = 0x05;
	static final int iDstX = 0x06;
	static final int iDstY = 0x07;
	static final int iDstAngle = 0x08;
	static final int iDstScaleX = 0x09;
	static final int iDstScaleY = 0x0A;
	static final int iOrgX = 0x0B;
	static final int iOrgY = 0x0C;
	static final int iFlipH = 0x0D;
	static final int iFlipV = 0x0E;
	static final int iAlpha = 0x0F;
	static final int iBlend = 0x10;
	
	Context context;
	
	private Bitmap koizumiImage = null;
	private Paint mPaint = new Paint();
	/**
	 * Holds the twelve loaded arrays. Each element of arrays 1 to 11 is one frame, and each frame
	 * is itself an array of part entries.
	 */
	private JSONArray[] jsonData = new JSONArray[12];
	/**
	 * Index of the next frame to draw, counted across arrays 1 to 11. Only onDraw and the start
	 * methods change it.
	 */
	int frameNo = 0;
	
	String[] jsonNameTBL = {"data1.json","data2.json","data3.json","data4.json","data5.json","data6.json",
			"data7.json","data8.json","data9.json","data10.json","data11.json","data12.json"};
	
	/**
	 * Created in the start methods, so it posts to the Looper of the thread that called them. The
	 * timer task needs it to be non-null.
	 */
	Handler mHandler = null;
	Timer koizumiTimer = null;
	
	/**
	 * imageSize scales JSON source coordinates to the loaded sheet (sheet width / 768), and
	 * dispSize scales destination coordinates to the view width.
	 */
	float imageSize = 1.0f;
	float dispSize = 1.0f;
	
	/**
	 * startAnimF enables drawing. endAnimF is set by onDraw after the last frame and makes the
	 * next timer tick cancel the timer.
	 */
	boolean startAnimF = false;
	boolean endAnimF = false;
	
	/**
	 * Pixel position added to every part's destination, clamped to at least 0.
	 */
	int offX = 0,offY = 0;
	
    public KoizumiView(Context context) {
        this(context, null);
    }

    public KoizumiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
    }
    //dpをpixに変換する関数
    public int dp2px(float dp, Context context) {
    	int retInt = 0;
    	try {
    		retInt = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    	}
    	catch(Exception e){
    	}
    	return retInt;
}
    /**
     * Returns the default display's height in pixels, or 0 if anything throws, for instance before
     * a start method has set APP.
     */
    public int getDisplayY() {
    	int retInt = 0;
		try {
			//画面サイズを取得する
			Display display = ((WindowManager) APP.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			retInt = point.y;
		}
		catch(Exception e){
		}
		return retInt;
    }
    /**
     * Returns true when height / (2 × width) exceeds 0.87; a 500 × 900 view gives 900 / 1000 =
     * 0.9, so true. With width 0 the float division gives Infinity (true), or NaN when the height
     * is also 0 (false).
     */
    public boolean checkViewSize() {
    	float Fx = getHeight();
    	float Fy = (getWidth() * 2);
    	if(Fx/Fy > 0.87f) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Must run after layout and on a thread with a Looper, because it reads getWidth/getHeight for
     * the scale and offsets and creates mHandler for the timer task. With a 1100 px wide view at
     * density 2, dispSize is 1.0, offX = (1100 - 640) / 2 + 240 = 470 and offY = height - 560 +
     * 800 = height + 240.
     */
    public void startAnimetion(ResponApp APP) {
    	AssetManager assetManager;
    	
    	assetManager = context.getResources().getAssets();
    	this.APP = APP;
    	
    	try {
			mHandler = new Handler();
    		
	    	//JSONファイルをロード
	    	for(int a=0 ; a<12 ; a++) {
	    		// Every slot is cleared before loading. The flags and the timer below are set only
	    		// when every file and the bitmap load without an exception.
	    		jsonData[a] = null;
	    	}
	    	for(int a=0 ; a<12 ; a++) {
	    		InputStream is = assetManager.open(jsonNameTBL[a]);
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br =new BufferedReader(isr);
				String str = "";
				String tmp = null;
				// Lines are joined without their line breaks before the text is parsed.
				while ((tmp =br.readLine())!= null) {
					str +=tmp;
				}
				br.close();
				isr.close();
				is.close();
				jsonData[a] = new JSONArray(str);
				Log.d("","json" + a + ":" + jsonData[a]);
	    	}
    		//こいずみ画像読み込み
    		koizumiImage = BitmapFactory.decodeResource(getResources(), R.drawable.koizumi);
    		// A 1536 px wide sheet would give 2.0, doubling every source rectangle.
    		imageSize = koizumiImage.getWidth() / 768.0f;//JSONデータの基準サイズ
    		dispSize = 1.0f;
    		Log.d("",koizumiImage.getWidth() + "," + koizumiImage.getHeight() + "/,/" + getWidth() + "," + getHeight());
    		// Before layout the width is 0, so dispSize becomes 0 and every part collapses to a
    		// point.
    		dispSize = ((float)getWidth() / 1100.0f);
    		Log.d("","dispSize=" + dispSize + "," + imageSize);
    		//表示位置を求める
    		int offStartY = getHeight();
    		
    		offX = (getWidth() - dp2px(160.f * 2.0f, context)) / 2;
    		offX += dp2px(120.0f, context);
    		offY = offStartY - dp2px(dispSize * 280.0f, context);
    		offY += dp2px(dispSize * 400.0f, context);
    		if(offX < 0) {
    			offX = 0;
    		}
    		if(offY < 0) {
    			offY = 0;
    		}
    		startAnimF = true;
    		endAnimF = false;
    		frameNo = 0;
    		
    		// The previous timer is cancelled first so that a restart does not leave a second
    		// timer invalidating the view. frameNo restarts at 0.
    		if(koizumiTimer != null) {
    			koizumiTimer.cancel();
    		}
    		koizumiTimer = new Timer();
            // A 20 ms period gives about 50 redraw requests a second. Because onDraw advances one
            // frame per draw, playback speed follows the actual draw rate.
            koizumiTimer.schedule(new koizumiTimerTask(), 0, 20);
    	}
    	catch(Exception e){
    		Log.d("",e.toString());
    	}
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	if(startAnimF == true) {
    		try {
        		// Once the data is loaded, getAnimData falls back to the last frame instead of
        		// returning null, so null here means the lookup threw. Outside debug mode that
        		// ends the animation; in debug mode playback restarts from frame 0.
        		JSONArray jsonD = getAnimData(frameNo);
        		if(jsonD == null) {
        			if(debugMode == false) {
        				endAnimF = true;
        				return;
        			}
        			else {
        				frameNo = 0;
        				endAnimF = false;
        				jsonD = getAnimData(frameNo);
        			}
        		}
	        	canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
	    		canvas.scale(1.0f, 1.0f);
	    		canvas.drawColor(Color.argb(0, 0, 0, 0));
	    		
	    	   	// Source coordinates are scaled by imageSize × 0.1875; with a 768 px sheet, a
	    	   	// source x of 400 becomes (int)(0.1875 × 400) = 75. Destinations use dispSize ×
	    	   	// 0.4, which is also the matrix scale below.
	    	   	float fsx = imageSize * (float)0.1875f;
	        	float fsy = imageSize * (float)0.1875f;
	        	float feasey = dispSize * (float)0.4f;
	        	float feasex = dispSize * (float)0.4f;
	        	
	        	Rect sourceRect = new Rect();
	        	Rect destRect = new Rect();
	        	for(int b = 0 ; b < jsonD.length();b++) {
	        		JSONArray jd = jsonD.getJSONArray(b);
	        		//要素数
	        		int partNo = jd.length();
	        		jd.getInt(iPartNo);
	        		//元画像から切り出す
	        		int sx = (int)(fsx * jd.getInt(iSouX));
	        		int sy = (int)(fsy * jd.getInt(iSouY));
	        		int sw = (int)(fsx * jd.getInt(iSouW));
	        		int sh = (int)(fsy * jd.getInt(iSouH));
	        		//画面に表示する
	        		int dx = (int)(feasex * jd.getDouble(iDstX));
	        		int dy = (int)(feasey * jd.getDouble(iDstY));
	        		// dw and dh stay in unscaled data units and the matrix scale converts them, so
	        		// a width of 200 at dispSize 1.0 draws 80 px wide.
	        		int dw = jd.getInt(iSouW) * 1;
	        		int dh = jd.getInt(iSouH) * 1;
	        		//不透明度
	        		int a = (int)(jd.getDouble(iAlpha) * 255.0);
	        		if(a > 255)a = 255;
	        		else if(a < 0)a = 0;
	        		mPaint.setAlpha(a);
	        		//原点
	        		dx += offX;
	        		dy += offY;
	        		// Parts with an empty source rectangle are skipped entirely, including their
	        		// save and restore.
	        		if(sw > 0 && sh > 0) {
	        			canvas.save();
	        			//回転
	        			float angle = (float)(jd.getDouble(iDstAngle) * 360.0 / Math.PI / 2.0);
	        			//原点
	        			int orgX = 0,orgY = 0;
	        			if(partNo > iOrgX) {
	        				orgX = (int)jd.getDouble(iOrgX);
	        			}
	        			if(partNo > iOrgY) {
	        				orgY = (int)jd.getDouble(iOrgY);
	        			}
	        			//座標変換マトリックスを作成する
	        			Matrix m = new Matrix();
	        			// setMatrix replaces the canvas matrix: it scales first and then
	        			// translates by the already scaled offset. dx and dy are therefore screen
	        			// pixels, while the later canvas calls work in data units.
	        			m.postScale(feasex * 1.0f, feasey * 1.0f);
	        			m.postTranslate(dx, dy);
	        			
	        			canvas.setMatrix(m);
	        			canvas.rotate(-angle);
	        			// After rotating about (dx, dy), this shift moves the rectangle drawn
	        			// around 0 so that its local point (orgX, orgY) sits on that pivot. With
	        			// no pivot fields, the top-left corner is the pivot.
	        			canvas.translate(-orgX + (dw / 2), -orgY + (dh / 2));
	        			//画像を描画する
	        			sourceRect.left = sx;
	        			sourceRect.top = sy;
	        			sourceRect.right = sourceRect.left + sw;
	        			sourceRect.bottom = sourceRect.top + sh;
	        			destRect.left = 0 - (dw / 2);
	        			destRect.top = 0 - (dh / 2);
	        			destRect.right = destRect.left + dw;
	        			destRect.bottom = destRect.top + dh;
	        			
	        			canvas.drawBitmap(koizumiImage, sourceRect, destRect, mPaint);
	        			// In debug mode each part's destination rectangle is outlined in red.
	        			if(debugMode == true) {
		        			mPaint.setStyle(Paint.Style.STROKE);
		        			mPaint.setStrokeWidth(1.0f);
		        			mPaint.setColor(Color.rgb(255, 0, 0));
	
		        			canvas.drawRect(destRect, mPaint);
	        			}
	        			//回転を戻す
	        			canvas.restore();
	        		}
	        	}
    		}
    		catch(Exception e){}
    		//アニメーションを進める
    		frameNo++;
    		// frameNo advances even when drawing threw. With N frames in total, frame N is drawn
    		// as the fallback last frame, then frameNo becomes N + 1 > N and endAnimF is set.
    		if(getAnimFrame() < frameNo) {
    			endAnimF = true;
    		}
    	}
    }
    /**
     * Sums the array lengths for indexes 1 to 11; index 0 is not counted. An exception stops the
     * sum with whatever was counted so far.
     */
    int getAnimFrame() {
    	//フレーム数を求める
    	int framesize = 0;
    	try {
    		for(int a=1;a<12;a++) {
    			framesize += jsonData[a].length();
    		}
    	}
    	catch(Exception e){}
    	return framesize;
    }
    /**
     * Walks arrays 1 to 11, tracking the first frame number of each. With every array 10 frames
     * long, t = 25 passes arrays 1 and 2 (startFrame 20) and returns element 5 of array 3. Numbers
     * past the end return the last frame of array 11, and null comes back only when an exception
     * occurs.
     */
    JSONArray getAnimData(int t) {
    	//指定フレームのデータを取り出す
    	JSONArray jsonD = null;
    	int startFrame = 0;
    	try {
    		for(int a=1;a<12;a++) {
    			if(startFrame+jsonData[a].length() > t) {
    				jsonD = jsonData[a].getJSONArray(t-startFrame);
    				break;
    			}
    			startFrame += jsonData[a].length();
    		}
    		//見つからなかったので最後のデータを取り出す
    		if(jsonD == null) {
    			int frameSize = jsonData[11].length() - 1;
    			jsonD = jsonData[11].getJSONArray(frameSize);
    		}
    	}
    	catch(Exception e){}
    	return jsonD;
    }
    
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the timer only for an animation that is running and unfinished. frameNo is
		// kept, so playback resumes at the frame where it stopped.
		if(startAnimF && !endAnimF && koizumiTimer == null && mHandler != null) {
			koizumiTimer = new Timer();
			koizumiTimer.schedule(new koizumiTimerTask(), 0, 20);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing the field lets onAttachedToWindow see that it must start a new timer.
		if(koizumiTimer != null) {
			koizumiTimer.cancel();
			koizumiTimer = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Runs on the Timer thread and only forwards work to mHandler, so both cancel and invalidate
	 * happen on the handler's thread.
	 */
	public class koizumiTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
    				if(endAnimF) {
    					if(koizumiTimer != null) {
	    					koizumiTimer.cancel();
	    					koizumiTimer = null;
	                    }
    				}
    				else {
    					invalidate();
    				}
				}
			});
		}
	}
	
	/**
	 * Asset names for startAnimetion2, loaded into the same jsonData slots.
	 */
	String[] new_jsonNameTBL = {"new_data01.json","new_data02.json","new_data03.json","new_data04.json","new_data05.json","new_data06.json",
			"new_data07.json","new_data08.json","new_data09.json","new_data10.json","new_data11.json","new_data12.json"};

	/**
	 * Follows the same sequence as startAnimetion with another sheet and data set, with dispSize
	 * based on a 700 px width and offX at the horizontal centre. A 700 px wide view at density 2
	 * gives dispSize 1.0, offX 350 and offY = height - 140 + 200 = height + 60.
	 */
	public void startAnimetion2(ResponApp APP) {
		AssetManager assetManager;
		
		assetManager = context.getResources().getAssets();
		this.APP = APP;
		
		try {
			mHandler = new Handler();
			
			//JSONファイルをロード
			for(int a=0 ; a<12 ; a++) {
				jsonData[a] = null;
			}
			for(int a=0 ; a<12 ; a++) {
				InputStream is = assetManager.open(new_jsonNameTBL[a]);
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br =new BufferedReader(isr);
				String str = "";
				String tmp = null;
				while ((tmp =br.readLine())!= null) {
					str +=tmp;
				}
				br.close();
				isr.close();
				is.close();
				jsonData[a] = new JSONArray(str);
				Log.d("","json" + a + ":");
			}
			//こいずみ画像読み込み
			koizumiImage = BitmapFactory.decodeResource(getResources(), R.drawable.new_koizumi);
			imageSize = koizumiImage.getWidth() / 768.0f;//JSONデータの基準サイズ
			dispSize = 1.0f;
			Log.d("",koizumiImage.getWidth() + "," + koizumiImage.getHeight() + "/,/" + getWidth() + "," + getHeight());
			dispSize = ((float)getWidth() / 700.0f);
			Log.d("","dispSize=" + dispSize + "," + imageSize);
			//表示位置を求める
			int offStartY = getHeight();

			offX = getWidth() / 2;
			offY = offStartY - dp2px(70.0f * dispSize, context);
			offY += dp2px(100.0f * dispSize, context);
			if(offX < 0) {
				offX = 0;
			}
			if(offY < 0) {
				offY = 0;
			}
			if(debugMode == true) {
				Log.d("","offX = " + offX + ",Y=" + offY + "," +  getWidth());
			}
			startAnimF = true;
			endAnimF = false;
			frameNo = 0;
			
			if(koizumiTimer != null) {
				koizumiTimer.cancel();
			}
			koizumiTimer = new Timer();
			koizumiTimer.schedule(new koizumiTimerTask(), 0, 20);
		}
		catch(Exception e){
			Log.d("",e.toString());
		}
	}

}
