/*
 * Converts a binary backup log into CSV with one row per parseable record and three quoted
 * columns: type code, transferred bytes and file name.
 */
package com.velronia.syncrify.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class LogCsvExporter {
	public void exportToCsv(File inputLog, File outputFile) throws IOException {
		
		PrintWriter output;
		try {
			// If UTF-8 is reported unsupported, the method returns silently and exports nothing.
			output = new PrintWriter(outputFile, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			return;
		}
		

		DataInputStream reader = new DataInputStream(new BufferedInputStream(new FileInputStream(inputLog)));
		// Reading stops only at EOFException, which is also where both streams are closed.
		while ((true)) {
			String oneLine = "";
			try {
				oneLine = reader.readUTF();
			} catch (EOFException e) {
				reader.close();
				output.close();
				
				break;
			}

			if (oneLine == null) {
				continue;
			}

			ReportEntry oneHolder = new ReportEntry();
			// Unparseable records are dropped; unlike the log builder, no type is filtered out.
			if (oneHolder.parseLine(oneLine)) {		
				// For example, type 1 with 2048 bytes for a.txt becomes "1","2048","a.txt".
				String oneOutputLine = "\"" + oneHolder.getBackupType() + "\",\""+ oneHolder.getTransferredBytes() + "\",\"" + oneHolder.getFileName()  + "\"";
				output.println(oneOutputLine);
			}
			
		}
		
	}

}
