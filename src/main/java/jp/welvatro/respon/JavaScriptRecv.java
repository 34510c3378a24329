/*
 * Keeps a Context so that hogeMethod can show any given string as a long toast.
 */
package jp.welvatro.respon;

import android.content.Context;
import android.widget.Toast;

public class JavaScriptRecv {

	private Context c;

	public JavaScriptRecv(Context context) {
		this.c = context;
	}

	public void hogeMethod(String str) {
		Toast.makeText(c, str, Toast.LENGTH_LONG).show();
	}
}
