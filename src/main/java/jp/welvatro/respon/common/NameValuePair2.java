package jp.welvatro.respon.common;

/**
 * A name and a value (the value may be null), e.g. one form field or one request header.
 */
public class NameValuePair2 {

	private final String name;
	private final String value;

	public NameValuePair2(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
