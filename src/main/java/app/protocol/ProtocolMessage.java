package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import app.util.AesEncrypter;
import app.util.BandwidthThrottler;
import app.util.ByteCodec;
import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.NullSink;
import app.net.ReportListener;
import config.AppSettings;
import config.project.ProjectRegistry;
import web.BuildInfo;
import rsync.RsyncUtils;
import com.velronia.syncrify.client.ClientException;
import com.velronia.syncrify.client.ActivityTracker;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.AdminEmailAlerter;
import com.velronia.syncrify.util.EncryptionKeyManager;
import com.velronia.syncrify.util.JobDataHolder;

/**
 * Base of every wire message. A message is a header, made of a composite protocol number, job
 * number, sync token and payload string, followed by a body. Each subclass reads and writes its
 * body in its own fixed order. writeMessage and readRequest must keep the header fields in the
 * same order.
 */
public abstract class ProtocolMessage {
    
    public static final boolean deleteOnInvalidPass = System.getProperty("del.enc.pass.invalid", "true").equals("true");
    
    /**
     * Build number of the other side, taken from the composite protocol number
     */
    protected int buildNumber;
    
    /**
     * Timestamp at which this message object was created.
     */
    protected long createdAt;
    
    /**
     * Job number written into and read from the message header.
     */
    protected int jobNumber;
    
    /**
     * Reads a request from the stream without a known client IP.
     * 
     * @param in
     * @return
     * @throws ClientException
     */
    public static ProtocolMessage readHeader(InputStream in) throws ClientException {
        return readRequest(in, null);        
    }
    
    /**
     * Reads the request from the client. The header information is processed here, but the body
     * is processed in the readBody() method of respective handlers.
     * 
     *   - Composite build and protocol number to indicate which message is being sent.
     *   - JobNumber.
     *   - syncToken as the synchronization token.
     *   - Payload string, passed to processData().
     * 
     * Read failures are turned into an ErrorJob carrying the error message.
     * 
     * @param in
     * @param clientIP IP address of the client, used for logging only; may be null
     * @return
     * @throws ClientException 
     */
    public static ProtocolMessage readRequest(InputStream in, String clientIP) throws ClientException {
        // These -1 values are what the ErrorJob carries if the header fails before a field is
        // read.
        int pNumber = -1;
        int jobToken = -1;
        long syncToken = -1;
        String futureData = "";
        ProtocolMessage candidate = null;
        int otherSideVersion = 0;
        
        try {
            // The first int carries both the sender's build number and the protocol number; see
            // extractVersion.
            pNumber = readInt(in);
            otherSideVersion = extractVersion(pNumber);
            pNumber = extractProtocolNumber(pNumber);
            jobToken = readInt(in);
            syncToken = readLong(in);
            // The payload is capped at 1048576 bytes. A longer length gives ClientException code
            // 200, which becomes an ErrorJob below. A negative length gives code 4, which is not
            // caught here and reaches the caller.
            futureData = readString(in, 1048576);
        } catch (IOException e) {
            if (clientIP == null) {
                LoggingFW.log(40000, "ProtocolHeader", "Network error - unexpected data received. #: " + pNumber + ". Error: " + e.getMessage());
            } else {
                LoggingFW.log(40000, "ProtocolHeader", "Network error - unexpected data received: #: " + pNumber + ". Client IP: " + clientIP + ". Error: " + e.getMessage());
            }
            candidate = createOperation(1, syncToken, jobToken);
            ((ErrorJob)candidate).setPriorityAndMessage(2, e.getMessage());
            return candidate;
        } catch (ClientException e){
            // Only code 200 is answered with an ErrorJob; any other header ClientException
            // propagates unchanged.
            if (e.getCode() == 200) {
                candidate = createOperation(1, syncToken, jobToken);
                ((ErrorJob)candidate).setPriorityAndMessage(2, e.getMessage());
                return candidate;                
            } else {
                throw e;
            }
        }
        
        // Read rest of the message now - ie - body of the message
        try {
            candidate = createOperation(pNumber, syncToken, jobToken);
            if (candidate != null) {
                // Set before processData and readBody so that readBody can branch on the sender's
                // build, as SyncFileMessage does for lastModified.
                candidate.buildNumber = otherSideVersion;
                // The payload is handed over before the body is read.
                candidate.processData(futureData);
                candidate.readBody(in);
                return candidate;
            } else {
                // An unknown protocol number has no handler, so the body is left unread and an
                // ErrorJob is returned instead.
                LoggingFW.log(40000, "ProtocolHeader", "Invalid request sent for: JobNumber: " + jobToken + ", operation: " + pNumber + ". Ensure build number of client matches with server.");
                candidate = createOperation(1, syncToken, jobToken);
                ((ErrorJob)candidate).setPriorityAndMessage(2, "Ensure build number of client matches with server.");
                return candidate;
            }
        } catch (IOException e) {
            LoggingFW.log(40000, "ProtocolHeader", "Network error while reading data for: JobNumber: " + jobToken + ", operation: " + pNumber + ". Error: " + e.getMessage());
            candidate = createOperation(1, syncToken, jobToken);
            ((ErrorJob)candidate).setPriorityAndMessage(2, e.getMessage());
            return candidate;
        } catch (ClientException e){
            // Codes 1 to 3 come from checkFreeDiskSpace, checkDiskQuota and validateJob in this
            // class and are answered at priority 3.
            if (e.getCode() == 1) {
                LoggingFW.log(40000, "ProtocolHeader", e.getMessage());
                candidate = createOperation(1, syncToken, jobToken);
                ((ErrorJob)candidate).setPriorityAndMessage(3, e.getMessage());
                return candidate;
            } else if (e.getCode() == 2) {
                LoggingFW.log(40000, "ProtocolHeader", e.getMessage());
                candidate = createOperation(1, syncToken, jobToken);
                ((ErrorJob)candidate).setPriorityAndMessage(3, e.getMessage());
                return candidate;
            } else if (e.getCode() == 3) {
                LoggingFW.log(40000, "ProtocolHeader", e.getMessage());
                candidate = createOperation(1, syncToken, jobToken);
                ((ErrorJob)candidate).setPriorityAndMessage(3, e.getMessage());
                return candidate;
            } else if (e.getCode() == 4) {
                // Code 4 is the oversized or negative string length from readString; it is
                // answered at priority 2 with a "PleaseRetry - " prefix.
                LoggingFW.log(40000, "ProtocolHeader", e.getMessage() + ". JobNumber: " + jobToken + ", Protocol#: " + pNumber + ", syncToken: " + syncToken);
                candidate = createOperation(1, syncToken, jobToken);
                ((ErrorJob)candidate).setPriorityAndMessage(2, "PleaseRetry - " + e.getMessage());
                return candidate;
            } else {
                // Any other code, including 200 from an over-long body string, is wrapped and
                // thrown to the caller.
                throw new ClientException(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Creates the message object for the given protocol number.
     * @param pNumber
     * @param sToken
     * @param jNumber
     * @return ProtocolMessage - may be NULL if the protocol number is unknown
     */
    public static ProtocolMessage createOperation(int pNumber, long sToken, int jNumber) {
        // Each number here must equal the getProtocolNumber() of the class it creates, because
        // readRequest dispatches on the number the sender wrote. An unknown number gives null.
        ProtocolMessage candidate = null;
        if (pNumber == 2) {
            candidate = new FileSendJob(jNumber, sToken);
        } else if (pNumber == 1) {
            candidate = new ErrorJob(jNumber, sToken);
        } else if (pNumber == 3) {
            candidate = new FileListJob(jNumber, sToken);
        } else if (pNumber == 4) {
            candidate = new FileUploadJob(jNumber, sToken);
        } else if (pNumber == 5) {
            candidate = new PayloadMessage(jNumber, sToken);
        } else if (pNumber == 6) {
            candidate = new DeltaMergeJob(jNumber, sToken);
        } else if (pNumber == 7) {
            candidate = new FileUpload(jNumber, sToken);            
        } else if (pNumber == 8) {
            candidate = new PartialDataChunk(jNumber, sToken);                        
        } else if (pNumber == 9) {
            candidate = new InitialFolderRequest(jNumber, sToken);
        } else if (pNumber == 10) {
            candidate = new InitialFolderResponse(jNumber, sToken);
        } else if (pNumber == 11) {
            candidate = new InitialJobRequest(jNumber, sToken);
        } else if (pNumber == 12) {
            candidate = new JobDetailsRequest(jNumber, sToken);            
        } else if (pNumber == 13) {
            candidate = new BlockSignatureJob(jNumber, sToken);            
        } else if (pNumber == 14) {
            candidate = new FileContentJob(jNumber, sToken);            
        } else if (pNumber == 15) {
            candidate = new SeedingRequest(jNumber, sToken);            
        } else if (pNumber == 16) {
            candidate = new VersionInfo(jNumber, sToken);            
        } else if (pNumber == 17) {
            candidate = new EmptyMessage(jNumber, sToken);                        
        } else if (pNumber == 18) {
            candidate = new FileInfoJob(jNumber, sToken);                                
        } else if (pNumber == 19) {
            candidate = new ChunkListJob(jNumber, sToken);                                            
        } else if (pNumber == 20) {
            candidate = new FileHeader(jNumber, sToken);                                            
        } else if (pNumber == 21) {
            candidate = new FileStats(jNumber, sToken);                                                        
        } else if (pNumber == 22) {
            candidate = new SingleFolderInitialRequest(jNumber, sToken);
        } else if (pNumber == 23) {
            candidate = new SingleFolderInitialResponse(jNumber, sToken);            
        } else if (pNumber == 24) {
            candidate = new FolderProgressJob(jNumber, sToken);                        
        } else if (pNumber == 25) {
            candidate = new BackupSummaryRequest(jNumber, sToken);            
        } else if (pNumber == 26) {
            candidate = new ReportUpload(jNumber, sToken);                        
        } else if (pNumber == 27) {
            candidate = new FolderSelectionJob(jNumber, sToken);                        
        } else if (pNumber == 28) {
            candidate = new ResultJob(jNumber, sToken);                                    
        } else if (pNumber == 29) {
            candidate = new DRFileCopyRequest(jNumber, sToken);                                                
        } else if (pNumber == 30) {
            candidate = new DRDirSyncRequest(jNumber, sToken);                                                
        } else if (pNumber == 31) {
            candidate = new DRMissingFilesRequest(jNumber, sToken);                                                
        } else if (pNumber == 32) {
            candidate = new SlaveInfoRequest(jNumber, sToken);                                                
        } else if (pNumber == 33) {
            candidate = new StatusMessage(jNumber, sToken);                                                            
        } else if (pNumber == 34) {
            candidate = new ProfileSettingsJob(jNumber, sToken);                                                            
        } else if (pNumber == 35) {
            candidate = new SyncFileMessage(jNumber, sToken);
        }
        return candidate;
    }
    
    /**
     * Convert the path separator between the client's and the server's style ('/' and '\\').
     * @param original
     * @param direction 1 converts the client's separator to the server's; any other value converts the server's to the client's
     * @return String with converted path separator, or null if the passed in value is null
     */
    public static String convertPathSeparator(String original, int direction) {
        
        if (original == null) return null;
        
        // Assumes the other side always uses the opposite separator: '/' when this side uses '\',
        // otherwise '\'.
        char mySeparator = CommonUtils.fileSeparator.charAt(0);
        char separatorOnTheClient;
        if (mySeparator == '\\') {
            separatorOnTheClient = '/';
        } else {
            separatorOnTheClient = '\\';
        }
        
        // Replace the path separator
        char [] path = original.toCharArray();
        for (int i = 0; i < path.length; i++) {
            // Direction 1 turns client separators into local ones, so "a/b" becomes "a\b" on a '\'
            // host. Any other direction does the reverse.
            if (direction == 1) {
                if (path[i] == separatorOnTheClient) {
                    path[i] = mySeparator;
                }
            } else {
                if (path[i] == mySeparator) {
                    path[i] = separatorOnTheClient;
                }
            }             
        }
        return new String(path);
    }  
    
    /**
     * Values below 9999 are bare protocol numbers. Otherwise the last four decimal digits are the
     * protocol number, so 11250035 gives 35.
     */
    private static int extractProtocolNumber(int versionAndProtocolValue) {
        if (versionAndProtocolValue < 9999) {
            return versionAndProtocolValue;
        } else {
            String candidate = "" + versionAndProtocolValue;
            candidate = candidate.substring(candidate.length() - 4, candidate.length());
            LoggingFW.log(10000, "ProtocolHeader", "Protocol number: " + candidate);
            return Integer.parseInt(candidate);
        }
    }
    
    /**
     * The digits before the last four are the build, so 11250035 gives 1125. Bare protocol numbers
     * give build 0.
     */
    private static int extractVersion(int versionAndProtocolValue) {
        if (versionAndProtocolValue < 9999) {
            return 0;
        } else {
            String candidate = "" + versionAndProtocolValue;
            candidate = candidate.substring(0, candidate.length() - 4);
            LoggingFW.log(10000, "ProtocolHeader", "Version number: " + candidate);
            return Integer.parseInt(candidate);
        }
    }
    
    protected static int readInt(InputStream in) throws ClientException, IOException{
        RsyncUtils rUtils = new RsyncUtils();
        return rUtils.readInt(in);
    }

    protected static long readLong(InputStream in) throws ClientException, IOException{
        RsyncUtils rUtils = new RsyncUtils();
        return rUtils.readLong(in);
    }
    
    /**
     * Reads the string from the input stream. Reads the length of the string, and then reads 
     * content of the string, which is decoded as UTF-16.
     * 
     *  - If the length is greater than maxLength, a ClientException is thrown before any content is read.
     *  - If the length is negative or larger than 26214400, a ClientException is thrown.
     *  - If the stream ends early, a ClientException is thrown.
     *     
     * @param in
     * @param maxLength
     * @return
     * @throws IOException
     * @throws ClientException
     */
    protected static String readString(InputStream in, int maxLength) throws IOException, ClientException {
        
        int length = readInt(in);

        // The caller's limit is checked first and reported as code 200. Negative lengths pass this
        // check and are rejected below as code 4.
        if (length > maxLength) {
            throw new ClientException("Unexpected message received from the server. Cannot continue. String length: " + length, 200);            
        }
        
        // 26214400 bytes is 25 MiB, a ceiling applied whatever maxLength is.
        if (length < 0 || length > 26214400L) {
            throw new ClientException("Wanted to read a string value, but the string size is way too big. This could happen due to network problem. String size: " + length, 4);            
        }
        // Bytes are read one at a time, so a short stream is reported at the point it ended
        // instead of returning partial content.
        byte [] b = new byte[length];
        for (int i = 0; i < length; i++) {
            int result = in.read();                 
            if (result == -1) throw new ClientException("Unexpected EOF occurred. Total expected bytes: " + length + ", actual bytes: " + (i + 1));
            b[i] = (byte) result;
        }
        // Java's UTF-16 decoder honours a leading byte order mark, such as the one writeString's
        // encoder emits, and assumes big-endian without one.
        return new String(b, "UTF-16");
    }

    /**
     * Copies bytes from the input into the output and return total number of bytes read
     * @param in
     * @param out
     * @param bytesToCopy
     * @return
     * @throws IOException
     */
    public static long copyBytes( RandomAccessFile in, OutputStream out, int bytesToCopy) throws IOException {
        
        long totalReadFromOriginal = 0;
        
        int buffSize = 4096;
        byte [] buffer = new byte[buffSize];
        int byteLeftToRead = 0;
        while(true) {
            // Reads in 4096-byte blocks and sizes the last read to the remainder, so 10000 bytes
            // are read as 4096, 4096 and 1808. A short read simply loops again.
            if (totalReadFromOriginal + buffSize < bytesToCopy) {
                byteLeftToRead = buffSize;
            } else {
                byteLeftToRead = (int) (bytesToCopy - totalReadFromOriginal);
            }
            if (byteLeftToRead == 0) break;
            if (byteLeftToRead < 0) LoggingFW.log(30000, "ProtocolHeader", "Number of bytes left to read is in negative. Total bytes needed to be read = , read so far = " + totalReadFromOriginal + ", byte left to be read = " + byteLeftToRead );
            int byteCount = in.read(buffer, 0, byteLeftToRead);
            // End of file stops the copy early. The shortfall is only logged, so the caller must
            // compare the returned count.
            if (byteCount == -1) break;
            out.write(buffer, 0, byteCount);
            totalReadFromOriginal += byteCount;
        }

        if (totalReadFromOriginal != bytesToCopy) {
            LoggingFW.log(30000, "ProtocolHeader", "Unable to read entire block of data. Wanted to read " + bytesToCopy + ", actually read " + totalReadFromOriginal);
        }
        return totalReadFromOriginal;
    }
    
    /**
     * Writes encoded int to the specified output stream
     * @param out
     * @param data Actual response data
     * @throws IOException
     */
    protected static void writeInt(OutputStream out, int data) throws IOException{
        // This encoding must match what RsyncUtils.readInt and readLong decode, since readRequest
        // reads the header with them.
        byte [] b = ByteCodec.toBytes(data);
        out.write(b);
    }

    /**
     * Writes encoded long to the specified output stream
     * @param out
     * @param data Actual response data
     * @throws IOException
     */
    protected static void writeLong(OutputStream out, long data) throws IOException{
        byte [] b = ByteCodec.toBytes(data);
        out.write(b);
    }
    
    /**
     * Writes a UTF16-encoded string to specified output stream. This will first write encoded
     * integer containing the size of the string and then string data itself.
     * @param out
     * @param data Actual response data
     * @throws IOException
     */    
    protected static void writeString(OutputStream out, String data) throws IOException{
        // The UTF-16 encoder prepends a 2-byte byte order mark, so "ab" is sent with length 6. The
        // length is in bytes, not characters. A null data throws NullPointerException.
        byte [] d = data.getBytes("UTF-16");
        writeInt(out, d.length);
        out.write(d);
    }
    
    /**
     * Synchronization token written into and read from the message header.
     */
    protected long syncToken;

    /**
     * Viewer that receives status of the job.
     */
    protected ReportListener viewer = null;

    /**
     * Default constructor
     */
    public ProtocolMessage() {
        // Every message construction marks the client active, including the ErrorJobs built for
        // failed reads.
        ActivityTracker.getInstance().markActive();
        createdAt = System.currentTimeMillis();
    }
    
    /**
     * Creates a message for the given job number and sync token.
     */
    public ProtocolMessage(int jNumber, long sToken) {
        this.syncToken = sToken;
        this.jobNumber = jNumber;
        ActivityTracker.getInstance().markActive();
        createdAt = System.currentTimeMillis();
    }
    
    /**
     * Adjusts the lastModified date by the client's time zone offset stored for this job.
     * @param lastModified
     * @param direction 1 subtracts the offset; any other value adds it
     * @return
     */
    public long adjustForClientOffset(long lastModified, int direction) {
        if (direction == 1) {
            // The offset is looked up by job number on each call. For 1000 with an offset of 200,
            // direction 1 gives 800 and any other direction gives 1200.
            return lastModified - ActiveFileHolders.getInstance().getTimeZoneOffset(jobNumber);
        } else {
            return lastModified + ActiveFileHolders.getInstance().getTimeZoneOffset(jobNumber);
        }
    }
    
    /**
     * Returns the protocol number to write. When the other side is at build 541 or later, the
     * build number is prepended to the protocol number padded to 4 digits.
     * @return
     */
    private int getCompositeProtocolNumber() {
        // Gated on the other side's build, which stays 0 until setBuildNumber or readRequest sets
        // it, so bare numbers are sent by default.
        if (buildNumber < 541) {
            return getProtocolNumber();
        }
        // The prefix is this side's build, padded so the receiver can split off the last four
        // digits: build 1125 and protocol 35 give 11250035. The result must fit in an int, or
        // parseInt throws.
        String finalAnswer = "" + BuildInfo.getInstance().getBuildNumber() + CommonUtils.padLeft("" + getProtocolNumber(), 4, '0');
        LoggingFW.log(10000, this, "Build and Protocol number: " + finalAnswer);
        return Integer.parseInt(finalAnswer);
    }
    
    /**
     * Returns the folder name if the folder is given. Otherwise returns the file's name if it is a
     * directory, or its parent folder's name followed by "/", or "RootFolder/" if it has no parent.
     * @param folder
     * @param candidateFile
     * @return
     */
    protected String getFolderLabel(File folder, File candidateFile) {
        String folderLabel;
        if (folder != null) {
            folderLabel = folder.getName();
        } else {
            // Directory labels have no trailing "/"; file labels use the parent's name followed by
            // "/".
            if (candidateFile.isDirectory()) {
                folderLabel = candidateFile.getName();
            } else {
                if (candidateFile.getParentFile() != null) {
                    folderLabel = candidateFile.getParentFile().getName() + "/";
                } else {
                    folderLabel = "RootFolder/";
                }
            }
        }
        return folderLabel;
    }
    
    private void checkDiskQuota() throws ClientException {
        
        JobDataHolder holder = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
        
        // Without an active job, or with a non-positive getBytesSent(), no quota is enforced.
        if (holder == null) {
            return;
        }
        
        if (holder.getBytesSent() <= 0) {
            return;
        }
        
        // getBytesReceived() plus getUsage() is compared against getBytesSent() as the limit;
        // exceeding it throws code 2.
        long diskUsed = holder.getBytesReceived() + holder.getUsage();
        if (holder.getBytesSent() < diskUsed) {
            throw new ClientException(getQuotaMessage(), 2);            
        }
    }
    
    /**
     * Checks to ensure that we have enough disk space to write the current chunk. This method
     * could throw a ClientException if it determines that there is not enough space left. If this
     * method returns then it is safe to continue with the download operation.
     * @param targetFile File object where the data is to be dumped. If it does not exist, its parent folder is checked.
     * @param checkQuota true if the job's disk quota should be checked too
     * @throws ClientException
     */
    protected void checkFreeDiskSpace(File targetFile, boolean checkQuota) throws ClientException {
        
        // MinDiskThreshold defaults to 104857600 bytes, which is 100 MiB.
        long MinDiskThreshold = AppSettings.getInstance().getInt("MinDiskThreshold", 104857600);
        
        // The quota check runs first, so an over-quota job fails with code 2 even when the disk
        // has room.
        if (checkQuota) {
            checkDiskQuota();
        }

        // A target not yet created is checked through its parent folder. If neither exists, no
        // space check is done.
        if (!targetFile.exists()) {
            targetFile = targetFile.getParentFile();
            if (targetFile != null) {
                if (!targetFile.exists()) {
                    return;
                }
            } else {
                return;
            }
        } 

        long freeBytes = targetFile.getFreeSpace();
        if (freeBytes < 10) { // an implausibly small value is only logged
            LoggingFW.log(40000, this, "Free bytes for: " + targetFile.getAbsolutePath() + " is " + freeBytes);
            return;
        }
        if (freeBytes < MinDiskThreshold) {
            LoggingFW.log(40000, this, "Free bytes for: " + targetFile.getAbsolutePath() + " is " + freeBytes);                
            // The alert is sent on every check that falls below the threshold, before code 1 is
            // thrown.
            AdminEmailAlerter.getInstance().sendLowDiskAlert(targetFile);
            throw new ClientException("Server is out of disk space or quota assigned to your account.", 1);
        }
    }

    /**
     * Reads a data chunk from the input and does nothing with it
     * @param in
     * @param bytesToRead
     * @throws IOException
     */
    protected void readDataChunk(InputStream in, long bytesToRead) throws IOException {
        // Consumes and discards the bytes so the stream is positioned after the chunk. A bandwidth
        // of 0 means no throttling.
        OutputStream sink = new NullSink(); // creates a sink
        copyWithThrottle(in, sink, bytesToRead, 0);
    }    
    
    /**
     * When the job's profile qualifies and SyncriBox encryption is enabled, checks that the file
     * is encrypted with the expected key. Mismatching or unencrypted files are logged and
     * optionally deleted.
     * @param theFile
     * @param deleteIfBad true if the file should be deleted if bad encoding etc. is detected, false otherwise
     * @param source value included in the log message
     */
    protected void verifyEncryption(File theFile, boolean deleteIfBad, int source) {
        
        // Checks run only for an existing file of an active job with a sandbox profile and
        // SyncriBoxUseEncryption set. Any unmet condition returns without deleting.
        if (theFile == null || !theFile.exists()) return;
        
        JobDataHolder theJob = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
        if (theJob == null) {
            LoggingFW.log(30000, this, "Invalid Job number " + jobNumber + ". Cannot verify encryption key for " + theFile);
            return;
        }
        if (!theJob.isSandboxProfile(false)) {
            return;
        }
        
        if (!AppSettings.getInstance().getBoolean("SyncriBoxUseEncryption")) {
            return;
        }

        String encKey = EncryptionKeyManager.getInstance().getEncryptionKey();
        
        // A deleted job takes its key from ProjectRegistry instead; a deleted job that is also
        // disabled is skipped.
        if(theJob.isDeleted()) {
            if (!theJob.isEnabled()) {
                return;
            }
            
            encKey  = ProjectRegistry.getInstance().getEncryptionKey(false);
        }
        // Only the key's String.hashCode is passed to verifyHash, not the key itself; the key must
        // not be null.
        int expectedHashCode = encKey.hashCode(); 
        
        AesEncrypter worker = new AesEncrypter();
        int answer = worker.verifyHash(theFile, expectedHashCode);

        // 1 means the file matches. -1 and -3 are logged and optionally deleted below, and any
        // other result returns without a log.
        if (answer == 1 ) {
            return;
        }        
        
        String delStr = deleteIfBad ? ". Deleting" : "";
        String details = ". Client host: " + theJob.getServerHost() + ", Build#: " + theJob.getJobId() + 
                ", Source: " + source + 
                ", ProfileName: " + theJob.getProfileName() +
                ", user: " + theJob.getUserEmail() +
                ", expected hashcode: " + expectedHashCode + 
                "\r\nLast Header:\r\n" +
                worker.getHeaderInfo();
        if (answer == -1 ) {
            LoggingFW.log(30000, this, "Encryption key hash does not match for " + theFile + details + delStr);
            if (deleteIfBad ) theFile.delete();
        }
        
        if (answer == -3) {
            LoggingFW.log(30000, this, "Encryption is enabled for SyncriBox but " + theFile + " is NOT encrypted" + details + delStr);
            if (deleteIfBad ) theFile.delete();            
        }
    }

    /**
     * Throws a ClientException if there is no active job for this message's job number.
     * @throws ClientException
     */
    protected void validateJob() throws ClientException {
        // readRequest answers code 3 with an ErrorJob at priority 3.
        JobDataHolder theJob = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
        if (theJob == null) {
            throw new ClientException("Invalid job number provided. ", 3);
        }
    }
    
    /**
     * Returns the payload string written into the message header, before writeBody() is called.
     * @return
     */
    protected abstract String getPayload();    
    
    /**
     * parses the payload string and returns the value of the specified token or passed in value if the payload
     * or the token is empty
     * @param tokenIndex
     * @param defaultValue
     * @return
     */
    protected String getToken(int tokenIndex, String defaultValue) {
        // Tokens come from getPayload(), not from the string passed to processData. An empty token
        // gives defaultValue, just like a missing payload.
        String fData = getPayload();
        
        if (fData == null || fData.length() == 0) return defaultValue;
        
        DelimitedTokens tokens = new DelimitedTokens(fData, "|");
        if (tokens.getToken(tokenIndex).length() > 0) {
            return tokens.getToken(tokenIndex);
        } else {
            return defaultValue;
        }
    }
    
    
    
    /**
     * @return
     */
    public int getJobNumber() {
        return jobNumber;
    }
    
    /**
     * Constructs the message to be reported to clients when they have reached their disk
     * quota.
     * @return
     */
    protected String getQuotaMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Your have reached your disk quota on the server. Please contact ");
        sb.append(AppSettings.getInstance().getString("adminEmail"));
        sb.append(" to increase this limit.");
        return sb.toString();
    }

    /** 
     * Returns the protocol number for this operation. This method should return the 
     * same protocol number that was written into output stream.
     * @return
     */
    public abstract int getProtocolNumber();    

    /**
     * @return
     */
    public long getSyncToken() {
        return syncToken;
    }
    
    /**
     * Returns true if the character at the given 0-based position is '1'.
     * @param backupOptions
     * @param bit
     * @return
     */
    public boolean isBitSet(String backupOptions, int bit) {
        
        // bit must be below backupOptions.length(), or charAt throws
        // StringIndexOutOfBoundsException. Any character other than '1' counts as unset.
        if (backupOptions.charAt(bit)== '1') {
            return true;
        }

        return false;
    }
    
    /**
     * Reads the data specific to this operation from the input stream.
     * @param in
     * @throws ClientException
     * @throws IOException 
     */
    abstract protected void readBody(InputStream in) throws ClientException, IOException;
    
    /**
     * This operation is passed the payload read from the message header, before readBody() is called.
     * @param payLoad
     */
    protected abstract void processData(String payLoad);
    
    /**
     * Sets the build number of the other side.
     */
    public void setBuildNumber(int origServerBuildNumber) {
        buildNumber = origServerBuildNumber;
    }    
    
    /**
     * @param jobNumber
     */
    public void setJobNumber(int jobNumber) {
        this.jobNumber = jobNumber;
    }
    
    /**
     * Sets viewer to where the messages should go.
     * @param viewer
     */
    public void setViewer(ReportListener viewer) {
        this.viewer = viewer;
    }    
    
    /**
     * @param syncToken
     */
    public void setSyncToken(long syncToken) {
        this.syncToken = syncToken;
    }
    
    /**
     * Records the change in size between the old and the new file in the job's usage, if both exist.
     * @param oldFile 
     * @param newFile
     */
    protected void onFileReplaced(File oldFile, File newFile) {
        // Sizes are read at call time, so this must run while both files still exist, before the
        // old one is removed or overwritten.
        if (!oldFile.exists() || !newFile.exists()) {
            return;
        }
        
        logSizeChange(oldFile.length(), newFile.length());
    }
    
    /**
     * Updates the usage quota of the active job by the difference between the new and the old size.
     * @param oldFileLength Old size of the file
     * @param newFileLength New size of the file
     */
    protected void logSizeChange(long oldFileLength, long newFileLength) {

        JobDataHolder holder = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
        if (holder == null) return;

        // The delta is negative when the file shrank, which lowers the recorded usage.
        long sizeDelta = newFileLength - oldFileLength;
        holder.addUsage(sizeDelta);
        LoggingFW.log(10000, "ProtcolHeader", "Change in file size: " + holder.getUsage());
    }    
    
    /**
     * Operation specify data here. When this is called the header has already been written.
     * @param out
     * @throws IOException
     */    
    abstract protected void writeBody(OutputStream out) throws IOException;
    
    /**
     * This method is used to write the entire message on the outgoing stream.
     * @param out
     * @throws IOException
     */
    public void writeMessage(OutputStream out) throws IOException {
        
        try {
            // Header fields are written in the order readRequest reads them, and subclasses rely
            // on the payload preceding the body.
            int composite = getCompositeProtocolNumber(); 
            writeInt(out, composite);  
            writeInt(out, jobNumber);
            writeLong(out, syncToken);
            writeString(out, getPayload());        
            writeBody(out);
        } catch (IOException e) {
            // Rewrapped so the failure names the job number and sync token; the original exception
            // stays as the cause.
            throw new IOException("JobNumber: " + jobNumber + ", syncToken: " + syncToken + ". " + e.getMessage(), e);
        }
    }    
    
    /**
     * Copies specified number of bytes from input to output, then throttles to the given bandwidth
     * if it is greater than zero.
     * @param in
     * @param out
     * @param bytesToCopy
     * @param bandwidthThreshold
     * @return Number of bytes written to output stream
     * @throws IOException
     */
    public long copyWithThrottle( InputStream in, OutputStream out, long bytesToCopy, int bandwidthThreshold) throws IOException {
        long totalReadFromOriginal = 0;
        
        int buffSize = 4096;
        byte [] buffer = new byte[buffSize];
        int byteLeftToRead = 0;
        // Throttling is applied once after the whole copy, using the time elapsed since this
        // point, not per block.
        long startTime = System.currentTimeMillis();
        while(true) {
            if (totalReadFromOriginal + buffSize < bytesToCopy) {
                byteLeftToRead = buffSize;
            } else {
                byteLeftToRead = (int) (bytesToCopy - totalReadFromOriginal);
            }
            if (byteLeftToRead == 0) break;
            if (byteLeftToRead < 0) LoggingFW.log(30000, this, "Number of bytes left to read is in negative. Total bytes needed to be read = , read so far = " + totalReadFromOriginal + ", byte left to be read = " + byteLeftToRead );
            int byteCount = in.read(buffer, 0, byteLeftToRead);
            // End of stream ends the copy early. The shortfall is only logged and shows in the
            // returned count.
            if (byteCount == -1) break;
            out.write(buffer, 0, byteCount);
            totalReadFromOriginal += byteCount;

            // Test switch: fails when a single read returns more than 3 KB.
            if (System.getProperty("raise.exception.after.3kb", "false").equals("true")) {
                if (byteCount > 3 * 1024) {
                    throw new IOException("Reached 3MB threshold");
                }
            }
        }

        // A threshold of 0 or less disables throttling.
        if (bandwidthThreshold > 0) {
            BandwidthThrottler.throttle(bandwidthThreshold, totalReadFromOriginal, startTime);
        }
            
        if (totalReadFromOriginal != bytesToCopy) {
            LoggingFW.log(30000, this, "Unable to read entire block of data. Wanted to read " + bytesToCopy + ", actually read " + totalReadFromOriginal);
        }
        return totalReadFromOriginal;        
    }

}
