/*
 * Carries a list of file entries: a count followed by that many serialized entries. readBody reads
 * the count and then exactly that many entries.
 */
package app.protocol;

import com.velronia.syncrify.client.ClientException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DRMissingFilesRequest extends ProtocolMessage {

	private int missingCount = 0;
	private List<FileInfo> missingFiles;
	
	public DRMissingFilesRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	protected String getPayload() {
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 31;
	}

	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		missingCount = readInt(input);
		missingFiles = new ArrayList<FileInfo>();
		for (int i = 0; i < missingCount; i++) {
			FileInfo oneMissingFileOnSlave = new FileInfo();
			oneMissingFileOnSlave.readFrom(input, false);
			missingFiles.add(oneMissingFileOnSlave);
		}
	}

	@Override
	protected void processData(String data) {
	}
	
	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeInt(output, missingCount);
		// With no list set, only the count is written and no entries follow.
		if( missingFiles == null) {
			return;
		}
		
		for (int i = 0; i < missingFiles.size(); i++) {
			missingFiles.get(i).writeTo(output, -1);
		}
	}

}
