package app.util;

import com.velronia.syncrify.client.ClientException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.net.ProgressListener;

/**
 * AES encryption of passwords, strings, byte blocks and whole files/streams. The AES-256 key is the
 * SHA-256 digest of the UTF-8 password.
 * 
 * Encrypted files and streams: a 40 byte header, then AES/CBC/PKCS5Padding cipher text.
 * <pre>
 *   4 bytes  magic "SYAE"
 *   4 bytes  key hash: password.hashCode() (checked by verifyHash/readOriginalLength)
 *   8 bytes  original length (-1 when unknown)
 *   8 bytes  key check: the first 8 bytes of SHA-256("check" + key), so a wrong password always fails
 *  16 bytes  random IV
 * </pre>
 * Strings and byte blocks: a random 12 byte IV then AES/GCM/NoPadding cipher text (128 bit tag);
 * strings are carried as Base64 text, and encrypted passwords end with ENCRYPTED_SUFFIX.
 */
public class AesEncrypter {

	public static final String ENCRYPTED_SUFFIX = "~AES";

	private static final byte[] MAGIC = {'S', 'Y', 'A', 'E'};
	private static final int HEADER_LENGTH = 40;
	private static final String PASSWORD_KEY = new TextCodec().shiftUp("dw2oVyS$8qKj#6pU");
	private static final SecureRandom RANDOM = new SecureRandom();

	private ProgressListener listener;
	private boolean encrypt;

	// The last header read
	private String headerInfo = "No header read";
	private int keyHash;
	private long originalLength;
	private byte[] keyCheck = new byte[8];
	private byte[] iv = new byte[16];

	public AesEncrypter() {
	}

	public AesEncrypter(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * @param encrypt true if openStream encrypts, false if it decrypts
	 */
	public AesEncrypter(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * Encrypts a password with the built-in key; the result ends with ENCRYPTED_SUFFIX.
	 */
	public static String encryptPassword(String password) throws ClientException {
		return encryptWithKey(password, PASSWORD_KEY) + ENCRYPTED_SUFFIX;
	}

	/**
	 * Decrypts the output of encryptPassword (the suffix is optional).
	 */
	public static String decryptPassword(String data) throws ClientException {
		if (data != null && data.endsWith(ENCRYPTED_SUFFIX)) {
			data = data.substring(0, data.length() - ENCRYPTED_SUFFIX.length());
		}
		return decryptWithKey(data, PASSWORD_KEY);
	}

	/**
	 * Encrypts the text with the key and returns it as Base64 text.
	 */
	public static String encryptWithKey(String data, String key) throws ClientException {
		if (data == null) {
			throw new ClientException("Nothing to encrypt");
		}
		return Base64.getEncoder().encodeToString(encryptBytes(data.getBytes(StandardCharsets.UTF_8), key));
	}

	/**
	 * Decrypts the output of encryptWithKey. Throws a ClientException if the data is not encrypted
	 * or the key is wrong.
	 */
	public static String decryptWithKey(String data, String key) throws ClientException {
		if (data == null) {
			throw new ClientException("Nothing to decrypt");
		}
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(data.trim());
		} catch (IllegalArgumentException e) {
			throw new ClientException("The data is not encrypted", e);
		}
		if (bytes.length < 12 + 16) {
			throw new ClientException("The data is not encrypted");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new GCMParameterSpec(128, bytes, 0, 12));
			return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new ClientException("Unable to decrypt: wrong key or damaged data", e);
		}
	}

	/**
	 * Encrypts a block of bytes: a random 12 byte IV followed by the AES/GCM cipher text.
	 */
	public static byte[] encryptBytes(byte[] data, String key) throws ClientException {
		try {
			byte[] nonce = new byte[12];
			RANDOM.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new GCMParameterSpec(128, nonce));
			byte[] answer = Arrays.copyOf(nonce, 12 + cipher.getOutputSize(data.length));
			cipher.doFinal(data, 0, data.length, answer, 12);
			return answer;
		} catch (GeneralSecurityException e) {
			throw new ClientException("Unable to encrypt: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns 1 if the file carries the header with the given key hash, -1 if it was encrypted with
	 * another key, -3 if it is not encrypted and -2 if it cannot be read.
	 */
	public int verifyHash(File f, int keyHash) {
		try (InputStream in = new FileInputStream(f)) {
			if (!readHeader(in)) {
				return -3;
			}
			return this.keyHash == keyHash ? 1 : -1;
		} catch (IOException e) {
			headerInfo = "Unable to read " + f + ": " + e.getMessage();
			return -2;
		}
	}

	/**
	 * Describes the last header read.
	 */
	public String getHeaderInfo() {
		return headerInfo;
	}

	/**
	 * Returns the original length stored in the header when the file is encrypted with the given key
	 * hash, 0 when the file is not encrypted. Throws a ClientException when the file is encrypted
	 * with another password.
	 */
	public long readOriginalLength(File f, int keyHash) throws IOException, ClientException {
		try (InputStream in = new FileInputStream(f)) {
			if (!readHeader(in)) {
				return 0;
			}
		}
		if (this.keyHash != keyHash) {
			throw new ClientException(f.getAbsolutePath() + " is already encrypted with another password");
		}
		return originalLength;
	}

	/**
	 * Encrypts or decrypts the file <code>in</code> into <code>out</code>.
	 */
	public void transformFile(File in, File out, String password, boolean encrypt) throws IOException, ClientException {
		try (InputStream input = new BufferedInputStream(new FileInputStream(in));
				OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
			transformStream(in.getName(), in.length(), password, encrypt, input, output);
		}
	}

	/**
	 * Encrypts or decrypts the stream. <code>length</code> is the number of bytes in <code>in</code>
	 * (stored as the original length when encrypting); <code>name</code> is shown to the listener.
	 * Decrypting throws a ClientException if the data is not encrypted, the password is wrong or the
	 * data is damaged or truncated.
	 */
	public void transformStream(String name, long length, String password, boolean encrypt, InputStream in,
			OutputStream out) throws IOException, ClientException {
		if (listener != null) {
			listener.updateCurrentlyProcessing(0, name);
		}
		SecretKeySpec key = keyFor(password);
		Cipher cipher;
		long total = length;
		if (encrypt) {
			cipher = newCbcCipher(Cipher.ENCRYPT_MODE, key, null);
			out.write(buildHeader(password, key, length, cipher.getIV()));
		} else {
			if (!readHeader(in)) {
				throw new ClientException(name + " is not encrypted");
			}
			checkKey(name, password, key);
			cipher = newCbcCipher(Cipher.DECRYPT_MODE, key, iv);
			if (originalLength >= 0) {
				total = originalLength;
			}
		}

		byte[] buffer = new byte[65536];
		long done = 0;
		long written = 0;
		int lastPercent = -1;
		int count;
		while ((count = in.read(buffer)) != -1) {
			byte[] part = cipher.update(buffer, 0, count);
			if (part != null) {
				out.write(part);
				written += part.length;
			}
			done = encrypt ? done + count : written;
			int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
			if (listener != null && percent != lastPercent) {
				listener.updatePercentDone(0, percent);
				lastPercent = percent;
			}
		}
		try {
			byte[] last = cipher.doFinal();
			out.write(last);
			written += last.length;
		} catch (GeneralSecurityException e) {
			throw new ClientException("Unable to decrypt " + name + ": wrong password or damaged data", e);
		}
		out.flush();
		if (!encrypt && originalLength >= 0 && written != originalLength) {
			throw new ClientException("Unable to decrypt " + name + ": expected " + originalLength + " bytes, got " + written);
		}
		if (listener != null) {
			listener.updatePercentDone(0, 100);
		}
	}

	/**
	 * Returns a stream that encrypts (if this object was created with true) or decrypts <code>in</code>
	 * with the password, in the file format. A decrypting stream throws an IOException on a wrong
	 * password or data that is not encrypted.
	 */
	public InputStream openStream(final InputStream in, final String password) {
		return new InputStream() {
			private InputStream body;

			private InputStream body() throws IOException {
				if (body == null) {
					try {
						SecretKeySpec key = keyFor(password);
						if (encrypt) {
							Cipher cipher = newCbcCipher(Cipher.ENCRYPT_MODE, key, null);
							body = new SequenceInputStream(new ByteArrayInputStream(buildHeader(password, key, -1, cipher.getIV())),
									new CipherInputStream(in, cipher));
						} else {
							if (!readHeader(in)) {
								throw new ClientException("The stream is not encrypted");
							}
							checkKey("the stream", password, key);
							body = new CipherInputStream(in, newCbcCipher(Cipher.DECRYPT_MODE, key, iv));
						}
					} catch (ClientException e) {
						throw new IOException(e.getMessage(), e);
					}
				}
				return body;
			}

			@Override public int read() throws IOException {
				return body().read();
			}

			@Override public int read(byte[] b, int off, int len) throws IOException {
				return body().read(b, off, len);
			}

			@Override public void close() throws IOException {
				in.close();
			}
		};
	}

	/*--- private methods ---*/

	private static SecretKeySpec keyFor(String password) throws ClientException {
		if (password == null || password.isEmpty()) {
			throw new ClientException("No password or key given");
		}
		try {
			return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
		} catch (GeneralSecurityException e) {
			throw new ClientException("SHA-256 is not available", e);
		}
	}

	private static byte[] checkBytes(SecretKeySpec key) throws ClientException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update("check".getBytes(StandardCharsets.UTF_8));
			return Arrays.copyOf(md.digest(key.getEncoded()), 8);
		} catch (GeneralSecurityException e) {
			throw new ClientException("SHA-256 is not available", e);
		}
	}

	private static Cipher newCbcCipher(int mode, SecretKeySpec key, byte[] iv) throws ClientException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			if (iv == null) {
				iv = new byte[16];
				RANDOM.nextBytes(iv);
			}
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new ClientException("Unable to initialize AES: " + e.getMessage(), e);
		}
	}

	private static byte[] buildHeader(String password, SecretKeySpec key, long length, byte[] iv) throws ClientException {
		return ByteBuffer.allocate(HEADER_LENGTH).put(MAGIC).putInt(password.hashCode()).putLong(length)
				.put(checkBytes(key)).put(iv).array();
	}

	/**
	 * Reads the header into the fields; returns false if <code>in</code> does not start with one.
	 */
	private boolean readHeader(InputStream in) throws IOException {
		byte[] header = new byte[HEADER_LENGTH];
		try {
			new DataInputStream(in).readFully(header);
		} catch (EOFException e) {
			headerInfo = "No header: shorter than " + HEADER_LENGTH + " bytes";
			return false;
		}
		ByteBuffer buffer = ByteBuffer.wrap(header);
		byte[] magic = new byte[4];
		buffer.get(magic);
		if (!Arrays.equals(magic, MAGIC)) {
			headerInfo = "No header: magic is " + Arrays.toString(magic);
			return false;
		}
		keyHash = buffer.getInt();
		originalLength = buffer.getLong();
		buffer.get(keyCheck);
		buffer.get(iv);
		headerInfo = "Magic: SYAE, key hash: " + keyHash + ", original length: " + originalLength;
		return true;
	}

	private void checkKey(String name, String password, SecretKeySpec key) throws ClientException {
		if (keyHash != password.hashCode() || !Arrays.equals(keyCheck, checkBytes(key))) {
			throw new ClientException("Unable to decrypt " + name + ": wrong password");
		}
	}
}
