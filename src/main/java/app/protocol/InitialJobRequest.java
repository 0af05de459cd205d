/*
 * Opening message of a job from the client. The constructor fills in the file separator and time
 * zone from this JVM. Setters add the credentials, profile, folder count, versions to keep and
 * option bits. writeBody sends them in a fixed order, and readBody reads them back in the same
 * order. The client's build number travels separately in the payload and is parsed by processData.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile;

import com.velronia.syncrify.client.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

import app.util.CommonUtils;

/**
 * Sent by the client to start a job. Carries the user's credentials, the client's file separator and time zone,
 * and further settings of the job.
 */
public class InitialJobRequest extends ProtocolMessage{

	private static int randomSeed = CommonUtils.randomInt(200, 40000);
	private static String lockName = "mutex";

	private String fileSeparator, timeZoneId;
	private int timeZoneOffset;
	private String userEmail, encryptionKey, password;
	private int totalTopLevelFolders, encryptionPasswordHash;
	private String profileName;
	private int numVersionsToKeep, buildNumberOnClient;
	/**
	 * 32 characters, one per option, each '0' or '1'; sent as a string.
	 */
	private String bitFlags = "00000000000000000000000000000000";
	
	/**
	 * Creates an instance of this message.
	 */
	public InitialJobRequest(int jobNumber, long syncToken) {
		fileSeparator = CommonUtils.fileSeparator;
		// Offset from UTC in milliseconds at the current instant, so it includes any daylight
		// saving in effect now.
		timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		if ( LoggingFW.isDebugEnabled("InitialJobRequestFromClient")){
			LoggingFW.log(10000, "InitialJobRequestFromClient", "Timezone in InitialJobRequestFromClient's constructor: " + timeZoneOffset);
		}
		
		timeZoneId = TimeZone.getDefault().getID();
	}

	public void setOptionBit(int option) {
		char[] bits = bitFlags.toCharArray();
		// option must lie within the string, 0 to 31 for the default value, or an
		// ArrayIndexOutOfBoundsException is thrown. For example, setOptionBit(3) on the default
		// string turns its fourth character into '1'.
		bits[option] = '1';
		bitFlags = new String(bits);
	}

	public String getBitFlags() {
		return bitFlags;
	}

	@Override
	protected String getPayload() {
		// The build number is sent as decimal text and parsed back by processData.
		return  ""+ buildNumberOnClient;
	}
	
	@Override
	public int getProtocolNumber() {
		return 11;
	}
	
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		// The order must mirror writeBody; every string is read with a cap of 1024 * 1024.
		userEmail = readString(input, 1024 * 1024);
		password = readString(input, 1024 * 1024);
		fileSeparator = readString(input, 1024 * 1024);
		timeZoneId = readString(input, 1024 * 1024);
		timeZoneOffset = readInt(input);
		totalTopLevelFolders = readInt(input);
		encryptionPasswordHash = readInt(input);
		encryptionKey = readString(input, 1024 * 1024);
		bitFlags = readString(input, 1024 * 1024);
		profileName = readString(input, 1024 * 1024);
		numVersionsToKeep = readInt(input);
		
		if ( LoggingFW.isDebugEnabled("InitialJobRequestFromClient")){
			LoggingFW.log(10000, "InitialJobRequestFromClient", "Timezone on server in readData: " + timeZoneOffset);
		}
	}

	/**
	 * Sets the client's build number, which is sent in the payload of the current message.
	 * @param buildNumberOnClient an integer representing the client's build.
	 */
	public void setBuildNumberOnClient(int buildNumberOnClient){
		this.buildNumberOnClient = buildNumberOnClient;
	}
	
	/**
	 * Sets the hash code of the encryption password.
	 * @param encryptionPasswordHash
	 */
	public void setEncryptionPasswordHash(int encryptionPasswordHash) {
		this.encryptionPasswordHash = encryptionPasswordHash; 
	}
	
	@Override
	protected void processData(String data) {
		// Three inputs end at 423. An empty string takes this branch. null fails the data != null
		// test, and Integer.parseInt(null) then throws NumberFormatException, which is caught
		// below. Text such as "12a" also throws. Only text like "512" stores the parsed value.
		if ( data != null && data.length() <= 0) {
			// no build number in the payload; fall back to 423
			buildNumberOnClient = 423;
		}else{
			try{
				buildNumberOnClient = Integer.parseInt(data);
			}catch(NumberFormatException e){
				LoggingFW.log(40000, this, "Future data returned from client, but it is not a valid integer. Data: " + data);
				buildNumberOnClient = 423;
			}
		}
	}
	
	/**
	 * Sets the number of versions to keep.
	 * @param numVersionsToKeep
	 */
	public void setNumVersionsToKeep(int numVersionsToKeep ) {
		this.numVersionsToKeep = numVersionsToKeep;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setTimeZoneOffset(int newValue) {
		this.timeZoneOffset = newValue;
	}
	
	public void setTotalTopLevelFolders(int totalTopLevelFolders) {
		this.totalTopLevelFolders = totalTopLevelFolders;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	
	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeString(output, userEmail);
		writeString(output, password);
		writeString(output, fileSeparator);
		writeString(output, timeZoneId);
		writeInt(output, timeZoneOffset);
		writeInt(output, totalTopLevelFolders);
		writeInt(output, encryptionPasswordHash);
		// In the slot that readBody reads into encryptionKey, the client sends its host name and
		// client id joined by "|". String.valueOf turns a null host name into "null".
		writeString(output, new StringBuilder(String.valueOf(ClientProfile.getInstance().getMacHostName())).append("|").append(ClientProfile.getInstance().getClientId()).toString());
		writeString(output, bitFlags);
		writeString(output, profileName);
		writeInt(output, numVersionsToKeep);
		
		if ( LoggingFW.isDebugEnabled("InitialJobRequestFromClient")){
			LoggingFW.log(10000, "InitialJobRequestFromClient", "Timezone on client after writing: " + timeZoneOffset);
		}
	}
}
