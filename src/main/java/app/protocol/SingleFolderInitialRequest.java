/*
 * Builds and parses message 22, a request to list one folder. The sender sets credentials, paths,
 * filter, converter and cache through setters. writeBody then writes nine header fields, one
 * FileInfo for each accepted child, any deleted entries from a type-2 cache, and a terminator.
 * readBody reads back only the nine header fields. fileCount and the error list are filled only
 * while writeBody runs, so they hold results only after it.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.CacheEntry;
import com.velronia.syncrify.client.HolderProcessor;
import com.velronia.syncrify.client.LocalFolderCache;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.ReportEntry;
import com.velronia.syncrify.client.TWSFolderCache;
import com.velronia.syncrify.util.DuplicateFileRemover;
import com.velronia.syncrify.util.VersionFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import web.BuildInfo;
import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;
import app.util.ExtensionFileFilter;
import app.util.SelectionFilterParser;
import app.util.TempFiles;

/**
 * Request that lists the content of a single folder. When written, every child of the folder is
 * written as a FileInfo entry, followed by a terminator entry.
 */
public class SingleFolderInitialRequest extends ProtocolMessage {

	/**
	 * Only compared against 1076, to decide whether a failed listing also writes an entry for the
	 * folder itself.
	 */
	private int serverBuild;

	/**
	 * fileCount counts regular files only, not folders, and is reset each time a listing is
	 * written.
	 */
	private int topLevelFolder, fileCount;

	/**
	 * Holds one ReportEntry for each listing failure; getFolderErrors returns this same list.
	 */
	private List<ReportEntry> folders;
	private List<String> excludedFiles;

	/**
	 * Bit set sent as the first header int; addOptions ORs new bits in.
	 */
	private int options;

	private String userId, password, profileName, relativeFolderPath, initialPath, selectionFilter, topLevelPath;

	/**
	 * When set, it receives every written child and is saved with writeCache after the listing.
	 */
	private LocalFolderCache folderStatus = null;

	/** We need the path converter for converting file names */
	private HolderProcessor pathConverter = null;
	
	/** default: file paths are not converted */
	private boolean hasPathConverter = false;

	/**
	 * Children whose names end with any of these suffixes are skipped while the skip property is
	 * on.
	 */
	private static final List<String> internalSuffixes;

	static{
		internalSuffixes = new ArrayList<String>();
		internalSuffixes.add(".decrypted");
		internalSuffixes.add(".encrypted");
		internalSuffixes.add(".original");
		internalSuffixes.add(VersionFile.versionSuffix);
		internalSuffixes.add("._synDeletedFile");
		internalSuffixes.add("._synDeletedDir");
	}

	/**
	 * The two lists start empty, so getFolderErrors works before any listing has been written.
	 */
	public SingleFolderInitialRequest(int jobNumber, long syncToken) {
		super(jobNumber, (long) 0);

		folders = new ArrayList<ReportEntry>();
		excludedFiles = new ArrayList<String>();
	}

	/**
	 * Adds the given option bits.
	 */
	public void addOptions(int originalProtocol) {
		// Bits accumulate and are never cleared: options 1 followed by addOptions(4) gives 5.
		options |= originalProtocol;
	}

	public int getFileCount(){
		return fileCount;
	}

	public List<ReportEntry> getFolderErrors(){
		return folders;
	}

	@Override
	protected String getPayload(){
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 22;
	}

	public String getRelativeFolderPath(){
		return relativeFolderPath;
	}

	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {

		// Fields are read in the same order writeBody writes them. The FileInfo entries that
		// follow in writeBody are not read here.
		options = readInt(input);
		topLevelFolder = readInt(input);
		userId = readString(input, 1048576);
		password = readString(input, 1048576);
		profileName = readString(input, 1048576);
		initialPath = readString(input, 1048576);
		relativeFolderPath = readString(input, 1048576);
		topLevelPath = readString(input, 1048576);
		selectionFilter = readString(input, 1048576);

		LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Folder listing request received for " + relativeFolderPath + ". JobNumber: " + jobNumber);
	}

	public void setServerBuild(int version){
		serverBuild = version;
	}

	public void setTopLevelFolder(int topLevelFolder) {
		this.topLevelFolder = topLevelFolder;
	}

	public void setExcludedFiles(List<String> externallyExcludedFiles){
		excludedFiles = externallyExcludedFiles;
	}

	@Override
	protected void processData(String data) {
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setRelativeFolderPath(String remoteFolderPath) {
		this.relativeFolderPath = remoteFolderPath;
	}

	public void setInitialPath(String initialPath){
		this.initialPath = initialPath;
	}

	/**
	 * Sets the converter used to map between virtual and actual paths while listing the folder.
	 * 
	 * @param aPathConverter pathConverter
	 */
	public void setPathConverter(HolderProcessor aPathConverter){
		this.pathConverter = aPathConverter;
		hasPathConverter = true;
	}

	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}

	public void setTopLevelPath(String topLevelPath) {
		this.topLevelPath = topLevelPath;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		writeInt(output, options);
		writeInt(output, topLevelFolder);
		writeString(output, userId);
		writeString(output, password);
		writeString(output, profileName);
		writeString(output, initialPath);
		writeString(output, relativeFolderPath);
		writeString(output, topLevelPath);
		writeString(output, selectionFilter);

		ExtensionFileFilter filter = null;
		// A filter is built only for a non-empty selection string. Otherwise every child is
		// listed.
		if(selectionFilter != null && selectionFilter.length() > 0){
			filter = new SelectionFilterParser().parse(selectionFilter, 3);
		}

		writeFolderListing(output, filter);

		// The progress report is sent only when a viewer is attached. It shows the full path built
		// from the top-level, initial and relative paths.
		if(viewer != null){
			viewer.report(0, LocalizedManager.getInstance().getPatternMessage(
					"STS_PROCESSING", topLevelPath + CommonUtils.fileSeparator + initialPath + CommonUtils.fileSeparator + relativeFolderPath),
					0);
		}


		// send a terminator (file name of blank, file size of -1, last modified date of 0)
		FileInfo lastHolder = new FileInfo();
		// The size values separate the entry kinds: -1 is the terminator, -2 a folder, -3 a
		// deleted folder and -4 a deleted file; real files carry their length.
		lastHolder.setFileName("");
		lastHolder.setFileSize(-1L);
		lastHolder.setLastModified(0);
		lastHolder.writeTo(output, jobNumber);
	}

	/**
	 * Writes one FileInfo entry for every child of the folder, skipping excluded and internal files.
	 * If the folder cannot be listed, an error entry is recorded instead.
	 */
	private void writeFolderListing(OutputStream output, ExtensionFileFilter filter){
		// The folder is built from topLevelPath and the relative path. When a converter is set,
		// that virtual path is mapped to the actual disk path.
		File absVirtualFolder = new File(topLevelPath, this.relativeFolderPath);
		File absActualFolder;

		if(hasPathConverter){ // convert if we have to
			absActualFolder= new File(pathConverter.toActualPath(absVirtualFolder.getAbsolutePath()));
		}else{
			absActualFolder = absVirtualFolder;
		}

		LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Handling " + absActualFolder.getAbsolutePath());

		File[] children;

		if(filter == null){
			// File.listFiles returns null when the path is not a readable directory; that null
			// takes the error branch below.
			children = absActualFolder.listFiles();
		}else{
			LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Using filter ");
			children = absActualFolder.listFiles(filter);
		}

		// When the folder is named devnull00 and the system property break.devnull is "true", the
		// listing is forced to fail.
		if(absActualFolder.getName().equals("devnull00") && System.getProperty("break.devnull", "false").equals("true")){
			children = null;
		}

		// The count is reset here, so a repeated call does not add to an earlier result.
		fileCount = 0;
		if(children == null){
			String reason = "Unable to get sub folders for " + absActualFolder.getAbsolutePath() + ". This path will be ignored. RelPath = " + relativeFolderPath;
			if(filter != null){
				reason += " {filter = " + filter.toString() + "}";
			}
			LoggingFW.log(40000, this, reason);

			ReportEntry errorLogHolder = new ReportEntry();
			errorLogHolder.setFileName(reason);
			errorLogHolder.setBackupType(6);
			errorLogHolder.setTransferSizes(0, 0);
			folders.add(errorLogHolder);

			// For serverBuild 1076 or higher, an entry created from the folder's absolute path is
			// written before returning. writeBody still writes the terminator afterwards.
			if(serverBuild >= 1076){
				FileInfo lastHolder = FileInfo.create(absActualFolder.getAbsolutePath());
				lastHolder.writeTo(output, jobNumber);
			}
			return;// do not proceed
		}

		LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Total children: " + children.length);

		File file;
		FileInfo lastHolder;

		// Write a FileInfo entry for each child of this folder
		nextChild:
		for(int i=0; i<children.length; i++){
			file = children[i];

			File fileActual;
			if(hasPathConverter){
				fileActual= new File(pathConverter.toVirtualPath(file.getAbsolutePath()));
			}else{
				fileActual = file;
			}

			// Exclusion needs an exact match on the absolute path string. A relative or
			// differently normalized path will not match.
			if(excludedFiles != null && excludedFiles.contains(file.getAbsolutePath())){
				LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Excluding " + file.getAbsolutePath());
				continue;
			}

			// Builds 891 to 898: hand .decrypted, .encrypted and .original files to the cl folder and skip them
			if(BuildInfo.getInstance().getBuildNumber() >= 891 && BuildInfo.getInstance().getBuildNumber() < 899){
				File clFolder = new File(TempFiles.getInstance().getTempDir(), "cl");
				clFolder.mkdirs();
				if(file.getName().endsWith(".decrypted")){
					LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Excluding " + file.getAbsolutePath());
					new DuplicateFileRemover().removeDuplicate(file, ".decrypted", clFolder);
					continue;
				}else if(file.getName().endsWith(".encrypted")){
					LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Excluding " + file.getAbsolutePath());
					new DuplicateFileRemover().removeDuplicate(file, ".encrypted", clFolder);
					continue;
				}else if(file.getName().endsWith(".original")){
					LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Excluding " + file.getAbsolutePath());
					new DuplicateFileRemover().removeDuplicate(file, ".original", clFolder);
					continue;
				}
			}

			// Skip files that carry one of the internal suffixes
			if(System.getProperty("skip.internal.files.during.backup", "true").equals("true")){
				for(String oneExt: SingleFolderInitialRequest.internalSuffixes){
					if(file.getName().endsWith(oneExt)){
						continue nextChild;
					}
				}
			}

			lastHolder = new FileInfo();
			lastHolder.setFileName(file.getName());


			// A folder is sent with size -2 and is not counted. Anything that is neither file nor
			// folder is skipped before reaching the cache or the stream.
			if(file.isDirectory()){
				// Tell the other side this is a folder.
				lastHolder.setFileSize(-2L);
				LoggingFW.log(10000, "SingleFolderInitialRequestC2S", file.getAbsolutePath() + " is a folder");
			}else if(file.isFile()){
				lastHolder.setFileSize(file.length());
				LoggingFW.log(10000, "SingleFolderInitialRequestC2S", file.getAbsolutePath() + " is a file");
				fileCount++;
			}else{
				LoggingFW.log(10000, "SingleFolderInitialRequestC2S", file.getAbsolutePath() + " is something weird");
				// neither a file nor a folder: skip it
				continue;
			}

			// The cache sees only children that passed exclusion, suffix and type checks.
			if(folderStatus != null){
				folderStatus.addFile(file);
			}
			long lmd = file.lastModified();
			// A negative last modified date is replaced with the current time, and that time is
			// also written back to the file on disk.
			if(lmd < 0){
				// testing for invalid last modified date
				lmd = System.currentTimeMillis();
				file.setLastModified(lmd);
				LoggingFW.log(30000, this, "File: " + file.getAbsolutePath() + " had an invalid last modified date.");
			}
			lastHolder.setLastModified(lmd);

			LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Writing " + file.getAbsolutePath() + " to the server.");
			lastHolder.writeTo(output, jobNumber);
		}

		// When the cache is a TWS cache, also write its deleted entries
		if(	folderStatus != null && folderStatus.getCacheType() == 2){
			List<CacheEntry> deletedFiles = ((TWSFolderCache) folderStatus).getDeletedEntries();
			for(int i=0; i<deletedFiles.size(); i++){
				FileInfo oneHolder = new FileInfo();
				oneHolder.setFileName(deletedFiles.get(i).getName());
				oneHolder.setFileSize(deletedFiles.get(i).isFolder()?-3L:-4L );
				oneHolder.setLastModified(deletedFiles.get(i).getLastModified());
				oneHolder.writeTo(output, jobNumber);
			}
		}

		if(folderStatus != null){
			LoggingFW.log(10000, "SingleFolderInitialRequestC2S", "Saving TWS cache for: " + absActualFolder.getAbsolutePath());
			// Not reached when the listing failed, because that branch returns early.
			folderStatus.writeCache();
		}
	}

	/**
	 * Passes in the folder status object, which receives all direct children listed in the
	 * {@link #writeBody(OutputStream)} method.
	 * @param lfStatus
	 */
	public void setFolderStatus(LocalFolderCache lfStatus) {
		this.folderStatus = lfStatus;
	}

}
