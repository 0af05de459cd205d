/*
 * Wraps AesEncrypter for block and stream encryption with a fixed key string, and gives an MD5
 * digest of a byte array.
 */
package transfer;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.InputStream;

import app.util.AesEncrypter;
import app.util.Md5Utils;

public class Encryptor {
	
	// Simple block encryption.
	byte [] encrypt(final byte[] oneBlockBytes) {
		// On ClientException the error is logged and null is returned, so callers must handle a
		// null block.
		try {
			return AesEncrypter.encryptBytes(oneBlockBytes, "REPLACE_WITH_KEY");
		} catch (ClientException e) {
			LoggingFW.log(40000, this, "Unable to encrypt data. " + e.getMessage());
			return null;
		}	
	}
	
	/**
	 * Returns the Md5Utils digest of data, not a shorter encoding of the data itself.
	 */
	byte [] compress(final byte[] data) {
		return Md5Utils.digestBytes(data);
	}
	
	InputStream encryptStream(final InputStream sourcePlainText) {
		return new AesEncrypter(true).openStream(sourcePlainText, "REPLACE_WITH_KEY");
	}
}
