package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <pre>
 * Helper routines for computing MD5 digest 
 * </pre>
 */
public class Md5Utils {

	/**
	 * <pre>
	 * Converts byte array into a human readable hex format
	 * 
	 * </pre>
	 * 
	 * @param bytes
	 * @return hex string, or an empty string for null or empty input
	 */
	public static String toHex(byte bytes[]) {
		// Output is lowercase hex, two digits per byte. For example, byte 0x0A gives "0a" and byte
		// -1 gives "ff".
		if (bytes == null || bytes.length == 0) return "";
		StringBuffer answer = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++) {
			String hexNum = Integer.toHexString(toUnsignedInt(bytes[i]));
			if (hexNum.length() == 1)
				answer.append("0").append(hexNum); // ensure that numbers that give single digit output are converted to
			// two digit
			else
				answer.append(hexNum);
		}
		return answer.toString();
	}

	/**
	 * <pre>
	 * Returns a digest for specified algorithm.
	 * </pre>
	 * 
	 * @param algorithm
	 * @return
	 */
	static MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// Only the message is kept. The original exception is not attached.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * <pre>
	 * Returns a {@link MessageDigest} instance of MD5
	 * </pre>
	 */
	private static MessageDigest getMd5Digest() {
		return getDigest("MD5");
	}

	/**
	 * <pre>
	 * Computes MD5 message digest for the specified file. The digest is returned
	 * as a hexadecimal string. Calculation of MD5 can be long running if the file
	 * is very large.
	 * 
	 * This function logs total time and MD5 after calculations.
	 * 
	 * </pre>
	 * 
	 * @param inputFile
	 * @return
	 * @throws ClientException if the file is not found or cannot be read
	 */
	public static String md5(File inputFile) throws ClientException {
		long startTime = System.currentTimeMillis();
		// The file length is read once, so bytes appended during the read are left out.
		String answer = md5Partial(inputFile, inputFile.length());
		LoggingFW.log(10000, "MD5_Calc",
				(System.currentTimeMillis() - startTime) + " - " + inputFile.getAbsolutePath() + " ["
						+ (answer == null ? "NULL" : answer) + "]");
		return answer;
	}

	/**
	 * <pre>
	 * Returns MD5 digest of a file, reading up to endingFileLocation bytes
	 * 
	 * @param inputFile
	 * @param endingFileLocation
	 * @return
	 * @throws ClientException
	 */
	public static String md5Partial(File inputFile, long endingFileLocation) throws ClientException {
		int chunkSize = 4096;
		MessageDigest digest = getMd5Digest();
		try {
			InputStream input = new BufferedInputStream(new FileInputStream(inputFile));
			byte[] oneChunk = new byte[chunkSize];
			int size;

			long totalReadSoFar = 0;
			// Full 4096-byte chunks are read while that many remain, then chunkSize shrinks to the
			// remainder and the loop stops when it reaches 0. For 10000: two reads total 8192,
			// then one of 1808. An end of 0 gives the digest of empty input.
			while (endingFileLocation >= totalReadSoFar + chunkSize
					|| (chunkSize = (int) (endingFileLocation - totalReadSoFar)) != 0) {
				size = input.read(oneChunk, 0, chunkSize);
				if (size == -1) break;
				digest.update(oneChunk, 0, size);
				totalReadSoFar += size;
			}
			input.close();

			// A short read is logged only when the whole file was requested. In either case the
			// digest covers only the bytes read.
			if (inputFile.length() == endingFileLocation && totalReadSoFar != endingFileLocation) {
				// could not read as much as requested.
				LoggingFW.log(30000, "com.velronia.commons.util.DigestUtils",
						"Wanted to compute MD5 for " + inputFile + " but could only read " + totalReadSoFar + " of "
								+ endingFileLocation + ".");
			}

			byte[] answer = digest.digest();
			return toHex(answer);
		} catch (FileNotFoundException e1) {
			throw new ClientException("File not found: " + inputFile + ". Detail: " + e1.getMessage());
		} catch (IOException e2) {
			throw new ClientException("IOException while calculating MD5 for " + inputFile.getAbsolutePath() + ". EFL: "
					+ endingFileLocation + ". " + e2.getMessage(), e2);
		}
	}

	/**
	 * <pre>
	 * Returns the digest in a byte array. 
	 * </pre>
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] digestBytes(byte data[]) {
		MessageDigest md5Digest = getMd5Digest();
		return md5Digest.digest(data);
	}

	/**
	 * <pre>
	 * Returns the digest in a byte array. 
	 * </pre>
	 * 
	 * @param dataString
	 * @return
	 */
	public static byte[] digestString(String dataString) {
		// The platform default charset is used, so the same string can give different digests on
		// different platforms.
		return digestBytes(dataString.getBytes());
	}

	/**
	 * <pre>
	 * Converts a byte to unsigned int
	 * 
	 * </pre>
	 * 
	 * @param b
	 * @return
	 */
	public static int toUnsignedInt(byte b) {
		// The mask maps negative bytes to 128..255, so -1 becomes 255 rather than -1.
		return b & 0xFF;
	}
}
