/*
 * Holds the OAuth server URL, client ID, secret and enabled flag for subclasses.
 */
package config;

public class OAuthFields {
  protected String serverUrl;
  protected String clientId;
  protected String clientSecret;
  protected boolean enabled = false;
}
