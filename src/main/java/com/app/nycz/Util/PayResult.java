package com.app.nycz.Util;

/**
 * Reads Alipay's answer, "resultStatus={9000};memo={...};result={...}": each value stands between
 * the braces after its key. A part that is missing or not closed reads as null.
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus={"))
				resultStatus = value(part);
			else if (part.startsWith("result={"))
				result = value(part);
		}
	}

	private static String value(String part) {
		return part.endsWith("}") ? part.substring(part.indexOf('{') + 1, part.length() - 1) : null;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
