/*
 * Sends a multipart/form-data POST with optional text fields plus one PNG part, and returns the
 * response body as text. The PNG bytes come from the shared SharedData.mIconBitmapData buffer;
 * imagePath only supplies the filename in the part header. send sets the headers, copies cookies
 * stored for the URL from SharedData.cookieManager, and builds the part headers with
 * createBoundaryMessage. It then writes the image bytes and the closing boundary, and decodes the
 * reply with convertToString. Call getStatCode after send to learn the outcome.
 */
package jp.welvatro.respon.common;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

public class HttpMultipartRequest {
	private List<NameValuePair2> postData;
	private String url;
	private String imageName;
	private String imagePath;
	/**
	 * Stays 0 until send runs, then becomes 200 after the response is read or 404 after any
	 * exception.
	 */
	private int statCode=0;

	/**
	 * Each part begins with "--" plus this value, and the body ends with "--" plus this value plus
	 * "--".
	 */
	private static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

	/**
	 * postData stays null here, so createBoundaryMessage writes only the image part.
	 */
	public HttpMultipartRequest(String url,String imageName,String imagepath){
		this.url=url;
		this.postData=null;
		this.imageName=imageName;
		this.imagePath=imagepath;
	}

	public HttpMultipartRequest(String url,List<NameValuePair2> post,String imageName,String imagepath){
		this.url=url;
		this.postData=post;
		this.imageName=imageName;
		this.imagePath=imagepath;
	}

    /**
     * The result has the form "respon/<APP_VERSION>.0 (Linux; U; Android <release>; en-jp; <model>
     * <brand>) ", including the trailing space.
     */
    public String getUserAgent() {
        String agent = ("respon/"+SharedData.APP_VERSION+".0 (Linux; U; Android ") + android.os.Build.VERSION.RELEASE +
                        "; en-jp; " + android.os.Build.MODEL +
                        " " + android.os.Build.BRAND + ") ";
        return agent;
    }

	public String send() {
		HttpURLConnection conn = null;
		String res=null;
		try {
			//URL connection channel.
			URL impl = new URL(url);
			URLConnection urlConn;
			urlConn = impl.openConnection();
			conn = (HttpURLConnection)urlConn;

			//Specify the content type.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.setRequestProperty("USER-AGENT",getUserAgent());

			conn.setRequestMethod("POST");

			// Each cookie adds name=value followed by ";", so cookies a=1 and b=2 give "a=1;b=2;",
			// and no cookies give an empty header value.
			String cookie="";
			List<HttpCookie> cookieList=SharedData.cookieManager.getCookieStore().get(URI.create(url));
			Iterator<HttpCookie> cookieIterator = cookieList.iterator();
			while(cookieIterator.hasNext()){
				HttpCookie h = (HttpCookie)cookieIterator.next();
				String name = h.getName();
				String value = h.getValue();
				h.getPath();
				cookie += name + "=" + value+";";
			}
			urlConn.addRequestProperty("Cookie", cookie);
			//get the output stream to POST.
			urlConn.setDoOutput(true);

			// Request headers and the method must be set before connect, because they cannot
			// change once the connection is open.
			urlConn.connect();
			
			OutputStream dos = urlConn.getOutputStream();
			// The part headers end with a blank line, so the raw image bytes follow directly; the
			// CRLF before the final boundary ends the file part.
			dos.write(createBoundaryMessage(imagePath).getBytes());
			dos.write(SharedData.mIconBitmapData.toByteArray());
			dos.write(("\r\n"+ "--" + BOUNDARY + "--" + "\r\n").getBytes());

			dos.close();
			// HttpURLConnection throws here for error statuses of 400 and above, which sends
			// control to the catch block.
			InputStream in = urlConn.getInputStream();
			res = convertToString(in);
			statCode=HttpURLConnection.HTTP_OK;
			// The shared buffer is cleared only after success, so after a failure the bytes stay
			// in place.
			SharedData.mIconBitmapData.reset();
		} catch (Exception e){
            Log.d("HttpMultipartRequest:",e.getMessage());
			// Every failure, whether a bad URL, an I/O error or a server error, is reported as
			// 404.
			statCode=HttpURLConnection.HTTP_NOT_FOUND;
        }finally{
			if (conn != null){
				conn.disconnect(); 
				conn = null;
			}
		}
		return res;
	}

	public int getStatCode(){
		return statCode;
	}

	//multipart building
	private String createBoundaryMessage(String imagePath) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("--" + BOUNDARY + "\r\n");
		if(postData!=null){
			for(NameValuePair2 post: postData){
				buffer.append("Content-Disposition: form-data; name=\"" + post.getName() + "\"\r\n\r\n"
							  + post.getValue() + "\r\n--" + BOUNDARY + "\r\n");
			}
		}
		imagePath.split("\\.");

		buffer.append("Content-Disposition: form-data; name=\"" + imageName +"\"; filename=\"" + imagePath + "\"\r\nContent-Type: image/png" + "\r\n\r\n");
		return buffer.toString();
	}

	//get the data from image as byte[]
	private byte[] getImageBytes(File myfile) {
		// Reads the file 10 bytes at a time. If the file is missing or a read fails, it returns
		// whatever was collected, which is empty when the file never opened.
		byte[] buf = new byte[10];
		int value;
		FileInputStream fis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			fis = new FileInputStream(myfile);
			while ((value = fis.read(buf)) > 0) {
				baos.write(buf, 0, value);
			}
		} catch (FileNotFoundException e) {
            Log.d("HttpMultipartRequest:",e.getMessage());
		} catch (IOException e) {
            Log.d("HttpMultipartRequest:",e.getMessage());
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
			}
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
		return baos.toByteArray();
	}

	private String convertToString(final InputStream inputstream) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));

			final StringBuilder sb = new StringBuilder();
			// readLine strips line terminators and "\n" is appended to each line, so CRLF becomes
			// LF and every non-empty result ends in "\n"; an empty body gives "".
			for (String s = reader.readLine(); s != null; s = reader.readLine()) {
				sb.append(s).append("\n");
			}
			return sb.toString();
		} catch (final UnsupportedEncodingException e) {
            Log.e("HttpMultipartRequest:",e.getMessage());
			return null;
		} catch (final IOException e) {
            Log.e("HttpMultipartRequest:",e.toString());
			return null;
		} finally {
			try {
				inputstream.close();
				if(reader!=null){
					reader.close();
				}
			} catch (final IOException e) {
			}
		}
	}
}
