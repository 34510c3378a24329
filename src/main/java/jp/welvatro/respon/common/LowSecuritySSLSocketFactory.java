/*
 * Declares an empty public class with no fields or methods.
 */
package jp.welvatro.respon.common;

public class LowSecuritySSLSocketFactory  {

}
