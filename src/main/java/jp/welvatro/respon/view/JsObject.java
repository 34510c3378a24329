/*
 * Marks funAndroid as callable from WebView JavaScript; its body is empty.
 */
package jp.welvatro.respon.view;

import android.webkit.JavascriptInterface;

/**
 * JavaScriptーAndroid連携クラス
 *
 */
class JsObject {
	@JavascriptInterface
	public void funAndroid() {
	}
}
