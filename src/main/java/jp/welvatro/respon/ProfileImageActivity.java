/*
 * Lets the user pick an image and turns it into icon-ready bitmaps and bytes. openMediaImageList
 * starts the system document picker, and onActivityResult hands the chosen URI string back to the
 * stored HttpHandler. getBitmapFromUri decodes that URI, shrinking large images, and falls back to
 * a MediaStore file path when the descriptor decode yields nothing. The remaining helpers resize
 * or crop, mask bitmaps to rounded or circular shapes, encode to PNG or JPEG bytes, or store and
 * reload an icon file. getImageFileList or getImageFileCount must run before getBitmapFromID,
 * because both set the mResolver field that it reads.
 */
package jp.welvatro.respon;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import jp.welvatro.respon.common.HttpHandler;
import jp.welvatro.respon.common.SharedData;
import jp.welvatro.respon.view.IconItem;
import jp.welvatro.respon.view.IconListviewAdapter;

public class ProfileImageActivity extends AppCompatActivity {
    /**
     * Request codes that tell picker results apart in onActivityResult; both codes are handled the
     * same way there.
     */
    private static final int RESULT_PICK_IMAGEFILE = 1001;
    private static final int RESULT_PICK_IMAGEFILE_19 = 1002;
    /**
     * Assigned only by getImageFileList and getImageFileCount, and read by getBitmapFromID, so it
     * stays null until one of those has run.
     */
    ContentResolver mResolver;
    /**
     * Callback that receives the picked URI string; it is set by openMediaImageList and read when
     * the picker result arrives.
     */
    HttpHandler imageHandler	= null;
    /**
     * Corner radius in pixels used by setRoundBitmap for both the x and y radius.
     */
    float mCornerRadius = 32;
    IconListviewAdapter mAdapter = null;
    
    /**
     * Returns true only when the picker intent was started; it returns false for a null handler or
     * when starting the activity throws, and the result arrives later through onActivityResult.
     */
    public boolean openMediaImageList(HttpHandler handler) {

        if(handler==null) { return false; }

        boolean rt = false;

        try {
            imageHandler = handler;
            Log.d("", "***********************************************");
            Log.d("", "***********************************************");
            Log.d("", "***********************************************");
            Log.d("", "***********************************************");
            Log.d("", "***********************************************");
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to image documents
            // that can be opened as streams.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            ProfileImageActivity.this.startActivityForResult(intent, RESULT_PICK_IMAGEFILE);
            rt = true;

        } catch (Exception e) {
        }
        return rt;
    }

    /**
     * The handler is called on every result, including a cancel or an unrelated request code; in
     * those cases fname stays "" and the handler receives an empty string.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d("", "*********************************************** onActivityResult");
        String fname = "";

        // A successful pick adds the URI's full string form to fname, such as a content URI from a
        // documents provider.
        if (requestCode == RESULT_PICK_IMAGEFILE && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                Log.i("", "Uri: " + uri.toString());
                try {
                    fname +="" + uri.toString();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == RESULT_PICK_IMAGEFILE_19 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                Log.i("", "Uri: " + uri.toString());

                try {
                    fname +=""+ uri.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("",fname);
        // The guard lets a picker result arrive even when no callback was stored, for example if
        // openMediaImageList was never called.
        if (imageHandler != null) {
            //返却先にセット
            imageHandler.onCompleted(fname);
        }
    }
    
    /**
     * Reads an image saved under the app's private files directory. Only the close call is
     * guarded, so an exception from opening a missing file reaches the caller, and an undecodable
     * stream gives null.
     */
    public Bitmap getBitmapFromPath(String filename) throws Exception {
    	Log.d("","" + filename);
        Bitmap target = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            // Opens the name under the app's private files directory and decodes the image from
            // that stream.
            bufferedInputStream = new BufferedInputStream(ProfileImageActivity.this.openFileInput(filename));
            target = BitmapFactory.decodeStream(bufferedInputStream);
            Log.d("", "read end");
        } finally {
            try {
                bufferedInputStream.close();
            } catch (Exception e) {
            }
        }
        return target;
    }

    /**
     * Uriより画像が読み込まれたBitmapを取得します。
     */
    public Bitmap getBitmapFromUri(Uri uri) throws Exception {
    // Tries a descriptor decode first, shrinking the image in two stages, and only then resolves a
    // filesystem path through MediaStore. Exceptions in the first stage are swallowed, so the
    // fallback runs whenever bitmap is still null.
    Bitmap bitmap = null;
    ParcelFileDescriptor parcelFileDescriptor = null;
    try {
        Log.d("", "****** getBitmapFromUri "+uri);
        parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the sample
        // size can be chosen before the real decode.
        opt.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
        //本来の画像サイズ取得
        int imgW = opt.outWidth;
        int imgH = opt.outHeight;
        opt.inJustDecodeBounds = false;
        opt.inSampleSize=1;
        Log.d("",""+imgW+","+imgH);
        try {
            //最大4M
            if (imgW>2048 ||  imgH >2048) {
                if (imgW>=imgH) {
                    opt.inSampleSize = (int) Math.ceil((double) imgW/2048);
                } else {
                    opt.inSampleSize = (int) Math.ceil((double) imgH/2048);
                }
            }
            Log.d("", "scale=" + opt.inSampleSize );
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
            // On success the descriptor is closed before returning; a null decode falls through to
            // the path-based fallback below.
            parcelFileDescriptor.close();
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception | OutOfMemoryError e) {
            // A second attempt after an exception or out-of-memory uses a 1024 limit instead, so
            // 5000x3000 gives ceil(5000/1024) = 5.
            try {
                //最大1M
                if (imgW>1024 || imgH >1024) {
                    if (imgW>=imgH) {
                        opt.inSampleSize = (int) Math.ceil((double) imgW/1024);
                    } else {
                        opt.inSampleSize = (int) Math.ceil((double) imgH/1024);
                    }
                }
                Log.d("",  "scale=" +opt.inSampleSize );
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
                parcelFileDescriptor.close();
                return bitmap;
            } catch (Exception e2) {
                try {
                    parcelFileDescriptor.close();
                } catch (Exception ee) {
                }
            }
        } 
    } catch (Exception e) {
        }
    // This fallback reads the DATA column, a filesystem path, and decodes that file directly
    // without downsampling.
    if (bitmap == null) {
        try {
	        Log.d("", "file name = "+uri);
	        if("com.android.providers.media.documents".equals(uri.getAuthority())){
	            // Media document IDs take the form type:number, so "image:42" becomes the row id
	            // "42" for the _ID query.
	            String wholeID = DocumentsContract.getDocumentId(uri);
	            // Split at colon, use second item in the array
	            String id = wholeID.split(":")[1];
	            String[] column = { MediaStore.Images.Media.DATA };
	            // where id is equal to
	            String sel = MediaStore.Images.Media._ID + "=?";
	
	            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                    column, sel, new String[] { id }, null);
	            int columnIndex = 0;
                try {
                    if(cursor.moveToFirst()){
                        columnIndex = cursor.getColumnIndex(column[0]);
                        File file = new File(cursor.getString(columnIndex));
                        try (FileInputStream fis = new FileInputStream(file)) {
                            bitmap = BitmapFactory.decodeStream(fis);
                        }
                    }
                } finally {
                    cursor.close();
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Download document IDs are used whole and parsed as a long, so an ID that is not
                // numeric throws and leaves bitmap null.
                String wholeID = DocumentsContract.getDocumentId(uri);
                String id = wholeID ;
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                String[] column = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(contentUri,
                        column, null, null, null);
                int columnIndex = 0;
                try {
                    if(cursor.moveToFirst()){
                        columnIndex = cursor.getColumnIndex(column[0]);
                        File file = new File(cursor.getString(columnIndex));
                        try (FileInputStream fis = new FileInputStream(file)) {
                            bitmap = BitmapFactory.decodeStream(fis);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }else {
                // Documents from any other provider are also looked up in the external images
                // table by the part after the colon.
                String wholeID = DocumentsContract.getDocumentId(uri);
                // Split at colon, use second item in the array
                String id = wholeID.split(":")[1];
                String[] column = { MediaStore.Images.Media.DATA };
                // where id is equal to
                String sel = MediaStore.Images.Media._ID + "=?";
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[] { id }, null);
                int columnIndex = 0;
                try {
                    if (cursor.moveToFirst()) {
                        columnIndex = cursor.getColumnIndex(column[0]);
                        File file = new File(cursor.getString(columnIndex));
                        try (FileInputStream fis = new FileInputStream(file)) {
                            bitmap = BitmapFactory.decodeStream(fis);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

        } catch (Exception e) {
        }
    }
    return bitmap;
}

    /**
     * リサイズ処理（ピクセル指定.
     */
    public Bitmap resizeBitmap(Bitmap srcBitmap, float nw, float nh) {

        Bitmap bitmap = null;


        // Scales the whole bitmap to nw by nh pixels; because w and h are the full size, ox and oy
        // are always 0. For example, 400x200 scaled to 100x100 uses factors 0.25 and 0.5. It
        // returns null if createBitmap throws.
        Matrix mtx = new Matrix();
        float w = srcBitmap.getWidth();
        float h = srcBitmap.getHeight();

        try {
            float ox = (srcBitmap.getWidth()-w)/2;
            float oy = (srcBitmap.getHeight()-h)/2;

            // 相対的なサイズ変更
            mtx.postScale(nw / w, nh / h);

            if (srcBitmap != null)
            {
                // リサイズ
                bitmap = Bitmap
                        .createBitmap(srcBitmap, (int) ox, (int) oy, (int) w, (int) h,
                                mtx, true);
            }
        }
        catch (Exception e) {
        }

        return bitmap;
    }

    /**
     * リサイズ処理（ピクセル指定.
     */
    public Bitmap resizeBitmap(Bitmap srcBitmap, float nw, float nh
            ,int lft ,int top , int cutw ,int cuth) {

        Bitmap bitmap = null;


        Matrix mtx = new Matrix();
        // Cuts the region starting at (lft, top) of size cutw by cuth, then scales it to nw by nh;
        // a 200x200 cut with nw = 100 scales by 0.5. A region outside the source makes
        // createBitmap throw, and null is returned.
        float ox = lft;
        float oy = top;
        float w = cutw;
        float h = cuth;



        try {
            // 相対的なサイズ変更
            mtx.postScale(nw / w, nh / h);

            // リサイズ
            bitmap = Bitmap.createBitmap(srcBitmap,
                    (int)ox, (int)oy, (int)w, (int)h,
                     mtx, true);
        }
        catch (Exception e) {
        }
        return bitmap;
    }

    
    /**
     * BitmapをPNG化してbyte配列で返します
     */
    public byte[] getPngByte(Bitmap bmp) {
        // Encodes losslessly to PNG, where the quality value has no effect, and returns null if
        // compressing fails, including a null bmp.
        byte[] jpeg = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);  //品質0-100指定
            os.flush();  
            jpeg = os.toByteArray();  
            os.close(); 
        }
        catch (Exception ex) {
        }

        return jpeg;
    }
    
    /**
     * BitmapをJPEG化してbyte配列で返します
     */
    public byte[] getJpegByte(Bitmap bmp) {
        // Encodes as JPEG at the highest quality, 100; any failure returns null instead of
        // throwing.
        byte[] jpeg = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);  //JPG品質0-100指定
            os.flush();  
            jpeg = os.toByteArray();  
            os.close(); 
        }
        catch (Exception ex) {
        }

        return jpeg;
    }
    
    /*
     * ビットマップの保存
     */
    public void savePng(Bitmap bmp) {
        try {

            // MODE_PRIVATE overwrites any previous icon.dat, so only the latest icon is kept;
            // errors are ignored.
            FileOutputStream fos = openFileOutput("icon.dat", MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (Exception e) {
            
        }
    }
    
    /**
     * Copies icon.dat into the shared buffer SharedData.mIconBitmapData in 10-byte chunks. The
     * buffer is reset first, so it holds only this file's bytes, and it stays empty when the file
     * is missing.
     */
    public void loadPng() {
        FileInputStream fis = null;
        try {
            int size = 0;
            byte [] b = new byte[10];
            if (SharedData.mIconBitmapData==null) {
                SharedData.mIconBitmapData = new ByteArrayOutputStream();
            } else {
                SharedData.mIconBitmapData.reset();
            }
            fis = openFileInput("icon.dat");
            while( (size=fis.read(b)) > 0 ) {
                SharedData.mIconBitmapData.write(b, 0, size);
            }

        } catch (FileNotFoundException e) {
            Log.d("HttpMultipartRequest:", e.getMessage());
        } catch (IOException e) {
            Log.d("HttpMultipartRequest:", e.getMessage());
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the buffered bytes remain
                // readable after this.
                SharedData.mIconBitmapData.close();
            } catch (IOException e) {
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * BitmapをPNG化してbyte配列で返します
    */
    public byte[] getBytePng(Bitmap bmp) {
        // Same PNG encoding as getPngByte, but it also logs the encoded size.
        byte[] targetImage = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();  
            
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);  //品質0-100指定
            os.flush();  
            targetImage = os.toByteArray();  
            os.close();
            
            Log.d("","*********** png size="+ targetImage.length);
                
        }
        catch (Exception ex) {
        }

        return targetImage;
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN so only
     * pixels inside the mask keep their color. The corners become transparent, and the temporary
     * mask is recycled before the new bitmap is returned.
     */
    public Bitmap setRoundBitmap(Bitmap srcBitmap) {
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        //角丸にする場合
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawARGB(0, 0, 0, 0);
        RectF rectF = new RectF(0, 0, w, h);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //角丸率
        canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);
        Bitmap lOutBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas lCanvas = new Canvas(lOutBitmap);
        Paint p = new Paint();
        lCanvas.drawBitmap(output, 0, 0, p);
        // SRC_IN keeps source pixels only where the mask already drawn has alpha, which trims the
        // image to the mask's shape.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        lCanvas.drawBitmap(srcBitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), (Paint) p);
        output.recycle();
        return lOutBitmap;
    }

    /**
     * Uses the same mask-and-SRC_IN steps as setRoundBitmap, but the mask is a circle.
     */
    public Bitmap setCircleBitmap(Bitmap srcBitmap) {
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        //円形にする場合
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawARGB(0, 0, 0, 0);
        float cx = w/2;
        float cy = h/2;
        // The radius comes from the width only, so a 200x100 bitmap gets radius 100 centered at
        // (100,50), and the bitmap's top and bottom edges cut the circle. Integer division makes
        // an odd width such as 101 give 50.
        float cr = w/2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(cx, cy, cr, paint);
        Bitmap lOutBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas lCanvas = new Canvas(lOutBitmap);
        Paint p = new Paint();
        lCanvas.drawBitmap(output, 0, 0, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        lCanvas.drawBitmap(srcBitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), (Paint) p);
        output.recycle();
        return lOutBitmap;
    }

    /**
     * Rebuilds mAdapter from scratch on each call, with one IconItem per external image, newest
     * first by DATE_ADDED. If the query fails, the adapter is returned empty or partly filled.
     */
    public IconListviewAdapter getImageFileList() {

        // ArrayAdapterの準備
        ArrayList<IconItem> items = new ArrayList<>();
        mAdapter = new IconListviewAdapter(this, R.layout.setting_icon_item, items);

        try{
            mResolver = this.getContentResolver();
            Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            Log.v("MEDIA", Arrays.toString(cursor.getColumnNames()));
            Log.v("MEDIA", "Image files = " + cursor.getCount());
            long _id;
            String path;
            String name;
            if (cursor.moveToFirst()) {
                do {
                    // Columns are looked up by the raw names _id, title and _data, matching the
                    // MediaStore image table.
                    _id = cursor.getLong(cursor.getColumnIndex("_id"));
                    name = cursor.getString(cursor.getColumnIndex("title"));
                    path = cursor.getString(cursor.getColumnIndex("_data"));
                    IconItem imageItem = new IconItem(_id, name, path);
                    mAdapter.add(imageItem);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

        }

        return mAdapter;
    }

    /**
     * Depends on mResolver from an earlier getImageFileList or getImageFileCount call, and asks
     * for thumbnail kind 1 of the given image row. It returns null on failure.
     */
    public Bitmap getBitmapFromID(long imageID) throws Exception {
        Bitmap rt = null;
        try {
            rt = MediaStore.Images.Thumbnails.getThumbnail(mResolver, imageID, 1, null);
        } catch (Exception e) {
        }
        return rt;
    }

    /**
     * Loads the full image through getBitmapFromUri instead of a thumbnail, so it gets the same
     * downsampling and fallback path.
     */
    public Bitmap getBitmapFromID2(long imageID) throws Exception {
        Bitmap rt = null;
        try {
            Uri origImageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageID);
            rt = getBitmapFromUri(origImageUri);
        } catch (Exception e) {
        }
        return rt;
    }

    /**
     * Counts external images with the same query as getImageFileList; it returns 0 if the query
     * fails.
     */
    public int getImageFileCount(){
        int rt = 0;
        try{
            mResolver = this.getContentResolver();

            Cursor cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            rt = cursor.getCount();
            cursor.close();
        } catch (Exception e){
        }

        return rt;
    }

    /**
     * マスクの作成
     * 
     * */
    public Bitmap setMaskBitmap(int w , int h) {
        // 指定サイズのbitmap
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // 塗りつぶし
        Canvas canvas = new Canvas(output);
        // An ARGB of all zeros leaves every pixel fully transparent.
        canvas.drawARGB(0, 0, 0, 0);

        return output;
        
    }
    
    /**
     * 円形マスクの作成
     * 
     * */
    public Bitmap setCircleMaskBitmap(int w , int h) {
        // 指定サイズのbitmap
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        float cx = w/2;
        float cy = h/2;
        // The circle is centered and sized from the width, with the same integer-division rounding
        // as setCircleBitmap.
        float cr = w/2;
        // 塗りつぶし
        Canvas canvas = new Canvas(output);
        // The whole area first gets a faint red tint at alpha 32, and the circle is then drawn
        // over it in translucent black.
        canvas.drawARGB(32, 255, 0, 0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //透過した黒で塗りつぶし
        paint.setColor(Color.argb(32, 0, 0, 0));
        canvas.drawCircle(cx, cy, cr, paint);
        return output;
        
    }
    
}
