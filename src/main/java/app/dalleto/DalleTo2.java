/*
 * Holds one connection record (host, port, login, password, TLS flags, OAuth settings and tokens,
 * a filter and two on/off flags) and converts it to and from one |-delimited text line. The line
 * constructor runs parseLine and stores whether it succeeded in the valid flag. toString writes
 * the fields back in the same token order, encrypting the password and Base64-encoding the OAuth
 * values. Shorter lines are accepted, and the trailing groups of fields they lack fall back to
 * defaults. copy and clone rebuild a record through the setters, and equality looks only at the
 * friendly name.
 */
package app.dalleto;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Base64;

import com.velronia.syncrify.client.ClientException;
import app.util.DelimitedTokens;
import app.util.TextCodec;

public class DalleTo2 implements Cloneable {

    /**
     * "ANY" is also the value setFilter and parseLine fall back to when no filter is given.
     */
    private String filter = "ANY";
    private boolean enabled;
    /**
     * parseLine sets this to 1 when the line stops before the auth type token at index 8.
     */
    private byte authType;
    private String friendlyName;
    private String hostName;
    private String uid;
    /**
     * Held in plain form; parseLine decrypts the stored value and toString encrypts it again with
     * a padded encoding of width 16.
     */
    private String pwd;
    private int port;
    private boolean useSSL;
    private boolean useSTARTTLS;
    private boolean useIntegratedAuthentication;
    private String oaClientId, oaClientSecret, oaScope, oaServerUrl;
    private String oauthAccessToken;  // actual access token
    private long oauthATCreatedOn; // Time when access token was created
    private String oauthRefreshToken; // actual refresh token
    private long oauthRefreshTokenCreationDate; // Time when refresh token was created
    private long oauthRefreshTokenExpDate; // Time when refresh token expires
    private boolean customOAuth;
    /**
     * True only after a line constructor whose parseLine returned true, or after setValid; the
     * no-argument constructor leaves it false.
     */
    private boolean valid;
	private boolean matchSenderWithLoginId;

    public DalleTo2() {
        setValid(false);
    }

    /**
     * Any exception while parsing, such as a non-numeric port or malformed Base64, is logged and
     * turns into valid == false instead of escaping; fields assigned before the failure keep their
     * values.
     */
    public DalleTo2(String line) {

        try {
            setValid(parseLine(line));
        } catch (Throwable t) {
            LoggingFW.log(40000, this, "Unable to create DalleTo from line: " + line + ". " + t.getMessage());
            setValid(false);
        }

    }

    /**
     * Values pass through the setters, so string fields such as host name and tokens come out
     * trimmed and the filter lowercased, e.g. a filter of "ANY" becomes "any"; enabled is copied
     * directly.
     */
    public DalleTo2 copy() {

        DalleTo2 s = new DalleTo2();

        s.setAuthType(authType);
        s.enabled = enabled;
        s.setCustomOAuth(customOAuth);
		s.setMatchSenderWithLoginId(matchSenderWithLoginId);
        s.setPort(port);
        s.setUseIntegratedAuthentication(useIntegratedAuthentication);
        s.setUseSSL(useSSL);
        s.setUseSTARTTLS(useSTARTTLS);
        s.setValid(valid);

        s.setFriendlyName(friendlyName);
        s.setHostName(hostName);
        s.setUid(uid);
        s.setPwd(pwd);
        s.setFilter(filter);
        s.setOaClientId(oaClientId);
        s.setOaClientSecret(oaClientSecret);
        s.setOaScope(oaScope);
        s.setOaServerUrl(oaServerUrl);
        s.setOauthAccessToken(oauthAccessToken);
        s.setOauthRefreshTokenExpDate(oauthRefreshTokenExpDate);
        s.setOauthATCreatedOn(oauthATCreatedOn);
        s.setOauthRefreshToken(oauthRefreshToken);
        s.setOauthRefreshTokenCreationDate(oauthRefreshTokenCreationDate);

        return s;

    }

    // Returns the input unchanged if it cannot be decrypted
    private String decrypt(String s) {
        try {
            return new TextCodec().decrypt(s);
        } catch (ClientException e) {
            return s;
        }
    }

    // Encodes a value for storage; returns the input unchanged on failure
    private String encrypt(String s) {
        try {
            // Null is treated as the empty string before encoding.
            return new TextCodec().encrypt(s == null ? "" : s);
        } catch (ClientException e) {
            return s;
        }
    }

    @Override
    public boolean equals(Object other) {

        // Two records are equal when their friendly names match, whatever their other fields hold.
        if (other instanceof DalleTo2) {
            return friendlyName.equals(((DalleTo2) other).friendlyName);
        }

        return false;

    }

    /**
     * Null yields ""; malformed Base64 makes the decoder throw IllegalArgumentException, which
     * reaches the line constructor's catch. Bytes become a String in the platform default charset,
     * matching base64Encode.
     */
    private String base64Decode(String s) {
        if (s == null) return "";
        return new String(Base64.getDecoder().decode(s));
    }

    public String getOauthAccessToken() {
        return oauthAccessToken;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Token layout by index: 0 name, 1 host, 2 port, 3 login, 4 password, 5-7 SSL, STARTTLS and
     * integrated-auth flags, 8 auth type, 9-12 OAuth client id, secret, scope and server URL,
     * 13-17 access token, its time, refresh token, its creation and expiry times, 18 custom OAuth,
     * 19 filter, 20 enabled, 21 sender matching. Returns false only for fewer than 8 tokens; other
     * problems throw instead.
     */
    private boolean parseLine(String line) {

        DelimitedTokens dts = new DelimitedTokens(line, "|", true);

        // Returns before assigning anything, so the record keeps its defaults and is marked
        // invalid.
        if (dts.countTokens() < 8)
            return false;

        friendlyName = dts.getToken(0);
        hostName = dts.getToken(1);
        port = Integer.parseInt(dts.getToken(2));

        // Only the login is trimmed here; name and host are stored exactly as read because the
        // setters are bypassed.
        uid = dts.getToken(3).trim();
        pwd = dts.getToken(4);
        // Values longer than 16 characters are taken as the padded encrypted form written by
        // toString; shorter ones are kept as plain text.
        if (pwd.length() > 16)
            pwd = new TextCodec().decryptPadded(pwd, 16);

        // Only the exact lowercase text "true" counts, so "TRUE" or " true" read as false.
        useSSL = dts.getToken(5).equals("true");
        useSTARTTLS = dts.getToken(6).equals("true");
        useIntegratedAuthentication = dts.getToken(7).equals("true");

        // Default authentication type. This could be changed when we parse rest of the info.
        authType = 1;

        // The secret is Base64-decoded and then decrypted; the other three values are Base64 only.
        if (dts.countTokens() > 8) {
            authType = Byte.parseByte(dts.getToken(8).trim());
            oaClientId = base64Decode(dts.getToken(9).trim());
            oaClientSecret = decrypt(base64Decode(dts.getToken(10).trim()));
            oaScope = base64Decode(dts.getToken(11).trim());
            oaServerUrl = base64Decode(dts.getToken(12).trim());

        }

        // The refresh token at index 15 is not trimmed before decoding, unlike the access token at
        // 13.
        if (dts.countTokens() > 13) {
            oauthAccessToken = decrypt(base64Decode(dts.getToken(13).trim()));
            oauthATCreatedOn = Long.parseLong(dts.getToken(14));
            oauthRefreshToken = decrypt(base64Decode(dts.getToken(15)));
            oauthRefreshTokenCreationDate = Long.parseLong(dts.getToken(16));
            oauthRefreshTokenExpDate = Long.parseLong(dts.getToken(17));
        }

        // Example: a 13-token line whose server URL decodes to a value starting with the Google
        // accounts address gets customOAuth true; an 8-token line leaves oaServerUrl null and gets
        // false.
        if (dts.countTokens() > 18)
            customOAuth = dts.getToken(18).equals("true");
        else
            customOAuth = oaServerUrl != null && oaServerUrl.startsWith("https://accounts.google.com");

        // Assigned directly, so unlike setFilter the value is neither lowercased nor trimmed.
        if (dts.countTokens() > 19)
            filter = base64Decode(dts.getToken(19));
        else
            filter = "ANY";

        // These two flags use "1" for true, matching the 1/0 written by toString; any other text,
        // or a missing token, gives false.
        if (dts.countTokens() > 20)
            enabled = dts.getToken(20).equals("1");
        else
            enabled = false;

		if ( dts.countTokens() > 21 )
			matchSenderWithLoginId = dts.getToken(21).equals("1");
		else
			matchSenderWithLoginId = false;

        return true;

    }

    public boolean isValid() {
        return valid;
    }

    public void setAuthType(byte authType) {
        this.authType = authType;
    }

    public void setCustomOAuth(boolean customOAuth) {
        this.customOAuth = customOAuth;
    }

    public void setFilter(String filter) {
        // Null or empty becomes "ANY"; other values are lowercased and trimmed, so "   " is not
        // empty before trimming and ends up as "".
        this.filter = filter == null || filter.isEmpty() ? "ANY" : filter.toLowerCase().trim();
    }

    /**
     * Like the other string setters below, apart from those for password and login, this trims
     * surrounding spaces and keeps null as null.
     */
    public void setFriendlyName(String friendlyName) {
        if (friendlyName != null)
            friendlyName = friendlyName.trim();
        this.friendlyName = friendlyName;
    }

    public void setHostName(String hostName) {
        if (hostName != null)
            hostName = hostName.trim();
        this.hostName = hostName;
    }

    public void setOaClientId(String oaClientId) {
        if (oaClientId != null)
            oaClientId = oaClientId.trim();
        this.oaClientId = oaClientId;
    }

    public void setOaClientSecret(String oaClientSecret) {
        if (oaClientSecret != null)
            oaClientSecret = oaClientSecret.trim();
        this.oaClientSecret = oaClientSecret;
    }

    public void setOaScope(String oaScope) {
        if (oaScope != null)
            oaScope = oaScope.trim();
        this.oaScope = oaScope;
    }

    public void setOaServerUrl(String oaServerUrl) {
        if (oaServerUrl != null)
            oaServerUrl = oaServerUrl.trim();
        this.oaServerUrl = oaServerUrl;
    }

    public void setOauthAccessToken(String oauthAccessToken) {
        if (oauthAccessToken != null)
            oauthAccessToken = oauthAccessToken.trim();
        this.oauthAccessToken = oauthAccessToken;
    }

    public void setOauthRefreshTokenExpDate(long oauthRefreshTokenExpDate) {
        this.oauthRefreshTokenExpDate = oauthRefreshTokenExpDate;
    }

    public void setOauthATCreatedOn(long oauthATCreatedOn) {
        this.oauthATCreatedOn = oauthATCreatedOn;
    }

    public void setOauthRefreshToken(String oauthRefreshToken) {
        if (oauthRefreshToken != null)
            oauthRefreshToken = oauthRefreshToken.trim();
        this.oauthRefreshToken = oauthRefreshToken;
    }

    public void setOauthRefreshTokenCreationDate(long oauthRefreshTokenCreationDate) {
        this.oauthRefreshTokenCreationDate = oauthRefreshTokenCreationDate;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUseIntegratedAuthentication(boolean useIntegratedAuthentication) {
        this.useIntegratedAuthentication = useIntegratedAuthentication;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setUseSTARTTLS(boolean useSTARTTLS) {
        this.useSTARTTLS = useSTARTTLS;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Null yields "", so absent values are written as empty tokens rather than the text "null".
     */
    private String base64Encode(String s) {
        if (s == null) return "";
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    // Serializes to the | delimited line format read by parseLine
    @Override
    public String toString() {

        // Null fields are replaced with "" on the object itself, so calling toString changes the
        // record; friendlyName is not replaced, and a null name is written as "null".
        if (hostName == null) hostName = "";
        if (uid == null) uid = "";
        if (pwd == null) pwd = "";
        if (oaClientId == null) oaClientId = "";
        if (oaClientSecret == null) oaClientSecret = "";
        if (oaScope == null) oaScope = "";
        if (oaServerUrl == null) oaServerUrl = "";
        if (oauthAccessToken == null) oauthAccessToken = "";
        if (oauthRefreshToken == null) oauthRefreshToken = "";

        StringBuilder sb = new StringBuilder();

        // Writes 22 tokens in the order parseLine reads them, so a line produced here parses back
        // with every optional group present. The TLS flags and custom OAuth are written as
        // true/false, and the last two flags as 1/0. Without custom OAuth a fixed placeholder
        // replaces the secret, and parsing the line back yields that placeholder.
        sb.append(friendlyName)
          .append("|")
          .append(hostName)
          .append("|")
          .append(port)
          .append("|")
          .append(uid)
          .append("|")
          .append(new TextCodec().encryptPadded(pwd, 16))
          .append("|")
          .append(useSSL)
          .append("|")
          .append(useSTARTTLS)
          .append("|")
          .append(useIntegratedAuthentication)
          .append("|")
          .append(authType)
          .append("|")
          .append(base64Encode(oaClientId))
          .append("|")
          // the client secret is only stored for custom OAuth
          .append(base64Encode(encrypt(customOAuth ? oaClientSecret : "Shhhh")))
          .append("|")
          .append(base64Encode(oaScope))
          .append("|")
          .append(base64Encode(oaServerUrl))
          .append("|")
          .append(base64Encode(encrypt(oauthAccessToken)))
          .append("|")
          .append(oauthATCreatedOn)
          .append("|")
          .append(base64Encode(encrypt(oauthRefreshToken)))
          .append("|")
          .append(oauthRefreshTokenCreationDate)
          .append("|")
          .append(oauthRefreshTokenExpDate)
          .append("|")
          .append(customOAuth)
          .append("|")
          .append(base64Encode(filter))
          .append("|")
          .append(enabled ? "1" : "0")
		  .append( "|" )
		  .append( matchSenderWithLoginId ? "1" : "0" );

        return sb.toString();

    }

	public void setMatchSenderWithLoginId( boolean value ) {
		this.matchSenderWithLoginId = value;
	}

    /**
     * Delegates to copy without calling super.clone, so CloneNotSupportedException is never thrown
     * here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
