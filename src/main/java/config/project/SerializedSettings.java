/*
 * Parses a '|' separated string into a name and enabled flag and, with at least four tokens, an
 * active flag and a Base64 decoded key.
 */
package config.project;

import java.io.UnsupportedEncodingException;

import app.util.Base64Codec;
import app.util.DelimitedTokens;

/**
 * Settings parsed from a '|' separated string.
 */
public class SerializedSettings
{
	protected String name;
	protected boolean enabled;
	protected boolean active;
	protected String key;
	protected boolean parsed; // True if parsed correctly

	public SerializedSettings(String stringified)
	{
		DelimitedTokens holder = new DelimitedTokens(stringified, '|', true);
		if (holder.countTokens() >= 2)
		{
			this.name = holder.getToken(0);
			// Any value other than exactly "true" counts as false.
			this.enabled = holder.getToken(1).equals("true");
			// Fewer than two tokens leave parsed false and every field at its default.
			this.parsed = true;
		}

		if (holder.countTokens() >= 4)
		{
			this.active = holder.getToken(2).equals("true");
			try
			{
				this.key = new String(Base64Codec.decode(holder.getToken(3).toCharArray()), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// Used only when UTF-8 decoding throws UnsupportedEncodingException.
				this.key = "PLACEHOLDER_KEY_"; // Default encryption key
			}
		}
	}

	public boolean isParsed()
	{
		return this.parsed;
	}

	public String getName()
	{
		return this.name;
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}
}
