package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientLogArchiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import com.velronia.syncrify.client.ClientException;

/**
 * A BackupSummaryRequest that also carries the user's email, the profile name and the job start
 * time. The received summary file is archived through the ClientLogArchiver.
 */

public class ReportUpload extends BackupSummaryRequest {

	protected long jobStartTime;
	protected String userEmail;
	protected String profileName;

	public ReportUpload(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	public int getProtocolNumber() {
		return 26;
	}

	@Override
	protected void processSummaryFiles(List<String> fileNames){
		// Each extracted file is archived and then deleted.
		// There should be only one summary file.
		if(fileNames.size() != 1){
			LoggingFW.log(30000, this, "Summary file is not one. Total files: " + fileNames.size());
		}
		for(int i=0; i<fileNames.size(); i++){
			File oneSummaryFile = new File(fileNames.get(i));
			// The elapsed time is measured when archiving, from jobStartTime to now.
			ClientLogArchiver.getInstance().archiveLog(oneSummaryFile, userEmail, profileName, System.currentTimeMillis() - jobStartTime);
			oneSummaryFile.delete();
		}
	}
	
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		// The first string is read and discarded. writeBody puts a fixed placeholder there to keep
		// the field positions.
		readString(input, 1048576);
		// Email and profile name are limited to 4096, much lower than the other strings.
		userEmail = readString(input, 4096);
		profileName = readString(input, 4096);
		jobStartTime = readLong(input);
		// This class's fields come before the superclass body, the same order writeBody uses.
		super.readBody(input);
	}

	public void setJobStartTime(long time){
		this.jobStartTime = time;
	}

	public void setProfileName(String name){
		this.profileName = name;
	}
	
	public void setUserEmail(String email){
		this.userEmail = email;
	}
	
	@Override
	protected void writeBody(OutputStream output ) throws IOException {
		writeString(output, "Furture data");
		writeString(output, userEmail);
		writeString(output, profileName);
		writeLong(output, jobStartTime);
		super.writeBody(output);
	}
}
