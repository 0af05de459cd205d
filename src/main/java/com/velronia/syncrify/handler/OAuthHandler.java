package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dalleto.DalleTo2;
import app.net2.HttpClient;
import app.util.DelimitedTokens;
import app.util.TextCodec;

/**
 * Keeps the OAuth access token of an SMTP smart host fresh: when the access token is older than
 * 50 minutes (or missing) and the refresh token has not expired, a new access token is
 * requested from the host's token endpoint (OAuth 2 refresh_token grant).
 */
public class OAuthHandler {

	/** Access tokens are refreshed once they are this old (they live one hour). */
	private static final long ACCESS_TOKEN_LIFETIME = 50 * 60 * 1000L;

	public void refreshAccessTokenIfNotExpired(DalleTo2 dalleTo) {
		// The settings are read from the line format DalleTo2 saves itself in
		DelimitedTokens dts = new DelimitedTokens(dalleTo.toString(), "|", true);
		long now = System.currentTimeMillis();
		String accessToken = dalleTo.getOauthAccessToken();
		if (accessToken != null && accessToken.length() > 0 && now - parseLong(dts.getToken(14)) < ACCESS_TOKEN_LIFETIME)
			return;

		long refreshExpiresOn = parseLong(dts.getToken(17));
		if (refreshExpiresOn > 0 && refreshExpiresOn < now) {
			LoggingFW.log(40000, this, "OAuth refresh token of " + dts.getToken(0) + " has expired. Please authorize the smart host again.");
			return;
		}
		String refreshToken = decode(dts.getToken(15), true);
		String tokenUrl = decode(dts.getToken(12), false);
		if (refreshToken.length() == 0 || tokenUrl.length() == 0) {
			LoggingFW.log(40000, this, "OAuth is not authorized for " + dts.getToken(0) + ". Unable to refresh the access token.");
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "refresh_token");
		params.put("refresh_token", refreshToken);
		params.put("client_id", decode(dts.getToken(9), false));
		if (dts.getToken(18).equals("true")) // the client secret is only stored for custom OAuth
			params.put("client_secret", decode(dts.getToken(10), true));
		String scope = decode(dts.getToken(11), false);
		if (scope.length() > 0)
			params.put("scope", scope);

		try {
			String reply = new HttpClient().postWithCharsetTimeout(tokenUrl, params, "UTF-8", 60000);
			String newToken = jsonValue(reply, "access_token");
			if (newToken == null) {
				LoggingFW.log(40000, this, "Unable to refresh OAuth access token. Server replied: " + reply);
				return;
			}
			dalleTo.setOauthAccessToken(newToken);
			dalleTo.setOauthATCreatedOn(now);
			String newRefreshToken = jsonValue(reply, "refresh_token");
			if (newRefreshToken != null) {
				dalleTo.setOauthRefreshToken(newRefreshToken);
				dalleTo.setOauthRefreshTokenCreationDate(now);
			}
			LoggingFW.log(10000, this, "OAuth access token refreshed for " + dts.getToken(0));
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Unable to refresh OAuth access token. " + e.getMessage());
		}
	}

	/** Base64 decodes a saved value and, if <code>encrypted</code>, decrypts it; "" when it cannot be read */
	private String decode(String saved, boolean encrypted) {
		try {
			String value = new String(Base64.getDecoder().decode(saved.trim()), "UTF-8");
			return encrypted && value.length() > 0 ? new TextCodec().decrypt(value) : value;
		} catch (Exception e) {
			return "";
		}
	}

	private static long parseLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The string value of <code>name</code> in a flat JSON object, null if absent */
	private static String jsonValue(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
		return m.find() ? m.group(1) : null;
	}
}
