/*
 * Looks up a localized message, optionally filled with one long or String value, and HTML-encodes
 * the result so pages can embed it directly.
 */
package com.velronia.syncrify.client.web;

import com.velronia.syncrify.client.LocalizedManager;

import app.util.CommonUtils;

public class Translator {
	
	public static String translate(String key) {
		String answer = LocalizedManager.getInstance().getMessage(key);
		answer = CommonUtils.htmlEncode(answer, false);
		return answer;		
	}
	
	public static String translate(String key, long value) {
		String answer = LocalizedManager.getInstance().getPatternMessage(key, value);		
		answer = CommonUtils.htmlEncode(answer, false);
		return answer;
	}	
	
	public static String translate(String key, String value) {
		String answer = LocalizedManager.getInstance().getPatternMessage(key, value);
		answer = CommonUtils.htmlEncode(answer, false);
		return answer;
	}	
	
}
