// The stand-in server's side of the binary backup protocol (operation br).
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientException;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.JobDataHolder;

import app.protocol.BlockSignatureJob;
import app.protocol.ChunkListJob;
import app.protocol.EmptyMessage;
import app.protocol.ErrorJob;
import app.protocol.FileContentJob;
import app.protocol.FileInfo;
import app.protocol.InitialJobRequest;
import app.protocol.PayloadMessage;
import app.protocol.ProtocolMessage;
import app.protocol.ResultJob;
import app.protocol.SingleFolderInitialResponse;
import app.protocol.SyncFileEntry;
import app.util.Md5Utils;
import app.util.TempFiles;
import app.util.ZipArchiver;
import rsync.FileBlock;
import rsync.RsyncUtils;
import web.BuildInfo;

/**
 * Answers one binary request (one ProtocolMessage a POST) from what {@link ServerStore} holds. Requests are read with
 * {@link ProtocolMessage#readRequest}; their fields are read reflectively, as the message classes keep them private.
 * Every job is also registered with ActiveFileHolders (the client's file separator), which the readBody of FileHeader,
 * BlockSignatureJob and FileSendJob consult. The messages that carry file data (FileUploadJob 4, DeltaMergeJob 6,
 * FileUpload 7, PartialDataChunk 8) write it into the vendor server's active-file state in their readBody; their frames
 * are read here in the same wire format and the data goes into the store (with its versions).
 * <pre>
 * 11 InitialJobRequest  -&gt; ResultJob (header job number, value = job key) or ErrorJob 3 (login, encryption key)
 * 22 SingleFolderInitialRequest + FileInfo list -&gt; SingleFolderInitialResponse (actions 2, 3, 4, 5; deletions done here)
 * 27 FolderSelectionJob -&gt; ResultJob false (no folder deleted on the server)
 * 20 FileHeader         -&gt; ResultJob; then 4 FileUploadJob, 7 FileUpload or 8 PartialDataChunk (same sync token) -&gt; ResultJob
 * 13 BlockSignatureJob  -&gt; ChunkListJob + block checksums of the stored copy; then 6 DeltaMergeJob -&gt; ResultJob / ErrorJob
 *  2 FileSendJob        -&gt; FileContentJob (stored bytes and date)
 * 15 SeedingRequest + FileInfo list -&gt; ResultJob (value = files whose date was taken over)
 * 25 BackupSummaryRequest / 26 ReportUpload -&gt; EmptyMessage; 12 JobDetailsRequest -&gt; EmptyMessage, ends the job
 * 17 EmptyMessage (ping) -&gt; PayloadMessage "ok"
 * 29 DRFileCopyRequest (this server as a DR slave) -&gt; PayloadMessage "ok"; the copy goes to dr/ in the data folder
 * </pre>
 */
class BinaryService {
	private final ServerStore store;
	private final AtomicInteger jobCounter = new AtomicInteger(100);
	private final Map<Integer, Job> jobs = new ConcurrentHashMap<Integer, Job>();
	private final Map<Long, Transfer> transfers = new ConcurrentHashMap<Long, Transfer>();

	/** A started job. */
	private static class Job {
		String login, profile, separator, bits;
		int direction, versions, clientBuild;
	}

	/** A file announced by FileHeader or BlockSignatureJob, waiting for its data. */
	private static class Transfer {
		Job job;
		String serverPath, path, md5;
		long lastModified;
		File data;
		File stored;
		FileBlock[] blocks;
		int blockSize;
	}

	BinaryService(ServerStore store) {
		this.store = store;
	}

	byte[] handle(byte[] body) throws IOException {
		InputStream in = new ByteArrayInputStream(body);
		int composite = (int) Wire.number(body, 0, 4);
		int protocol = composite > 9999 ? composite % 10000 : composite;
		if (protocol == 4 || protocol == 6 || protocol == 7 || protocol == 8) {
			return receiveData(protocol, composite > 9999 ? composite / 10000 : 0, in);
		}
		if (protocol == 29) {
			return drCopy(composite > 9999 ? composite / 10000 : 0, in);
		}
		ProtocolMessage request;
		try {
			request = ProtocolMessage.readRequest(in, "127.0.0.1");
		} catch (ClientException e) {
			return answer(error(0, 2, e.getMessage()), 0, null);
		}
		int clientBuild = (Integer) field(request, "buildNumber");
		int jobNumber = request.getJobNumber();
		try {
			switch (request.getProtocolNumber()) {
			case 11: return startJob((InitialJobRequest) request);
			case 12: return endJob(request);
			case 25:
			case 26:
				Job job = jobs.get(jobNumber);
				if (job != null) {
					store.setState(job.login, "summary." + job.profile, field(request, "bytesTransferred") + "|" + field(request, "filesTransferred")
							+ "|" + field(request, "errorCount"));
				}
				return answer(new EmptyMessage(jobNumber, request.getSyncToken()), clientBuild, null);
			case 17: return answer(new Pong(jobNumber, request.getSyncToken()), clientBuild, null);
			case 27:
				return answer(login(request, "userId") ? new Result(jobNumber, 0L, false, 0L) : authFailed(jobNumber), clientBuild, null);
			case 22: return listFolder(request, in, clientBuild);
			case 20: return announce(request, clientBuild);
			case 13: return signatures((BlockSignatureJob) request, clientBuild);
			case 2: return sendFile(request, clientBuild);
			case 15: return seed(request, in, clientBuild);
			case 1: return answer(request, clientBuild, null); // the request could not be read: its error goes back
			default: return answer(error(jobNumber, 2, "Unsupported request #" + request.getProtocolNumber()), clientBuild, null);
			}
		} catch (IOException | RuntimeException e) {
			LoggingFW.log(40000, this, "Request #" + request.getProtocolNumber() + " of job " + jobNumber + " failed: " + e.getMessage(), e);
			return answer(error(jobNumber, 2, e.getMessage()), clientBuild, null);
		}
	}

	// ---------------------------------------------------------------- jobs

	private byte[] startJob(InitialJobRequest request) {
		String login = (String) field(request, "userEmail");
		String profile = (String) field(request, "profileName");
		int clientBuild = (Integer) field(request, "buildNumberOnClient");
		if (!store.checkLogin(login, (String) field(request, "password"))) {
			return answer(authFailed(0), clientBuild, null);
		}
		String keyHash = "" + field(request, "encryptionPasswordHash");
		String knownHash = store.state(login, "encHash." + profile);
		if (knownHash != null && !knownHash.equals(keyHash)) {
			return answer(error(0, 3, "The encryption key does not match the key the files of " + profile + " were backed up with."), clientBuild, null);
		}
		String bits = request.getBitFlags();
		Job job = new Job();
		job.login = login;
		job.profile = profile;
		job.separator = (String) field(request, "fileSeparator");
		job.bits = bits;
		job.direction = bits.charAt(3) == '1' ? 2 : bits.charAt(5) == '1' ? 1 : 0;
		job.versions = (Integer) field(request, "numVersionsToKeep");
		job.clientBuild = clientBuild;
		if (knownHash == null && job.direction != 2) {
			store.setState(login, "encHash." + profile, keyHash);
		}
		int number = jobCounter.incrementAndGet();
		long key = System.nanoTime() ^ ((long) number << 40);
		jobs.put(number, job);

		JobDataHolder holder = new JobDataHolder();
		set(holder, "fileSeparator", job.separator);
		set(holder, "backupOptions", bits);
		set(holder, "profileName", profile);
		set(holder, "userEmail", login);
		set(holder, "versionsToKeep", job.versions);
		set(holder, "startedOn", System.currentTimeMillis());
		set(holder, "lastActivityOn", System.currentTimeMillis());
		@SuppressWarnings("unchecked")
		Map<Integer, JobDataHolder> active = (Map<Integer, JobDataHolder>) field(ActiveFileHolders.getInstance(), "holders");
		active.put(number, holder);
		LoggingFW.log(10000, this, "Job " + number + " of " + login + ", profile " + profile + ", direction " + job.direction);
		return answer(new Result(number, key, true, key), clientBuild, null);
	}

	private byte[] endJob(ProtocolMessage request) {
		Job job = jobs.remove(request.getJobNumber());
		ActiveFileHolders.getInstance().remove(request.getJobNumber());
		transfers.values().removeIf(t -> t.job == job);
		if (job != null) {
			store.setState(job.login, "job." + job.profile, "type=" + field(request, "jobType") + "|bytes=" + field(request, "bytesTransferred")
					+ "|end=" + System.currentTimeMillis());
		}
		return answer(new EmptyMessage(request.getJobNumber(), request.getSyncToken()), job == null ? 0 : job.clientBuild, null);
	}

	// ---------------------------------------------------------------- folder listing

	/**
	 * Compares the client's listing of one folder with the stored folder. Files and folders deleted on the client
	 * (deleteFromServer, or the client's two-way deletion list) are removed here and reported with action 4.
	 */
	private byte[] listFolder(ProtocolMessage request, InputStream in, int clientBuild) throws IOException {
		if (!login(request, "userId")) {
			skipListing(in);
			return answer(authFailed(request.getJobNumber()), clientBuild, null);
		}
		String login = (String) field(request, "userId");
		String profile = (String) field(request, "profileName");
		String serverPath = (String) field(request, "initialPath");
		String folderPath = ServerStore.normalize((String) field(request, "relativeFolderPath"));
		int options = (Integer) field(request, "options");
		Job job = jobs.get(request.getJobNumber());
		int direction = (options & 2) != 0 ? 1 : job == null ? 0 : job.direction;
		boolean delete = (options & 1) != 0;
		int keep = job == null ? 0 : job.versions;
		boolean skipNewer = job != null && job.bits.charAt(2) == '1';

		Map<String, long[]> files = new HashMap<String, long[]>(), deleted = new HashMap<String, long[]>();
		List<String> folders = new ArrayList<String>();
		boolean unreadable = false;
		for (FileInfo entry = next(in); entry != null; entry = next(in)) {
			String name = (String) field(entry, "fileName");
			if (entry.getLastModified() == -3001L) {
				unreadable = true; // FileInfo.create: the client could not list the folder
			} else if (entry.getFileSize() >= 0) {
				files.put(name, new long[] { entry.getFileSize(), entry.getLastModified() });
			} else if (entry.getFileSize() == -2) {
				folders.add(name);
			} else if (entry.getFileSize() == -3 || entry.getFileSize() == -4) {
				deleted.put(name, new long[] { entry.getFileSize(), entry.getLastModified() });
			}
		}
		File folder = ServerStore.resolve(store.filesRoot(login, profile), ServerStore.normalize(serverPath) + "/" + folderPath);
		if (folder == null || unreadable) {
			return answer(error(request.getJobNumber(), 2, (unreadable ? "The client could not list " : "Invalid folder ") + folderPath), clientBuild, null);
		}
		Listing listing = new Listing(request.getJobNumber(), folder.isDirectory() ? 1 : 2, job != null && !File.separator.equals(job.separator));
		long pad = SyncFileEntry.dateCompPadding;
		for (Map.Entry<String, long[]> c : files.entrySet()) {
			File s = new File(folder, c.getKey());
			long size = c.getValue()[0], lmd = c.getValue()[1];
			if (!s.isFile()) {
				listing.add(direction != 2 ? 3 : delete ? 4 : 0, c.getKey());
			} else if (s.length() != size || Math.abs(s.lastModified() - lmd) > pad) {
				if (direction == 0) {
					listing.add(2, c.getKey());
				} else if (direction == 2) {
					listing.add(skipNewer && lmd > s.lastModified() ? 0 : 5, c.getKey());
				} else {
					listing.add(s.lastModified() > lmd + pad ? 5 : 2, c.getKey());
				}
			}
		}
		for (String name : folders) {
			if (direction == 2 && delete && !new File(folder, name).isDirectory()) {
				listing.add(4, name + "/");
			}
		}
		String[] stored = folder.list();
		for (int i = 0; stored != null && i < stored.length; i++) {
			String name = stored[i];
			File s = new File(folder, name);
			if (files.containsKey(name) || folders.contains(name)) {
				continue;
			}
			long[] gone = deleted.get(name);
			boolean removedOnClient = direction == 0 ? delete : direction == 1 && gone != null && (s.isDirectory() || s.lastModified() <= gone[1] + pad);
			String suffix = s.isDirectory() ? "/" : "";
			if (removedOnClient) {
				store.removeFile(login, profile, serverPath, folderPath + "/" + name, keep);
				listing.add(4, name + suffix);
			} else if (direction != 0) {
				listing.add(5, name + suffix);
			}
		}
		return answer(listing, clientBuild, null);
	}

	/** The next entry of a FileInfo list, null at its terminator (name "", size -1). */
	private static FileInfo next(InputStream in) {
		FileInfo entry = new FileInfo();
		entry.readFrom(in, false);
		String name = (String) field(entry, "fileName");
		return name == null || (name.isEmpty() && entry.getFileSize() == -1) ? null : entry;
	}

	private static void skipListing(InputStream in) {
		while (next(in) != null) {
			// drain
		}
	}

	// ---------------------------------------------------------------- uploads and restores

	/** FileHeader: a whole file follows under this sync token. */
	private byte[] announce(ProtocolMessage header, int clientBuild) throws IOException {
		Job job = jobs.get(header.getJobNumber());
		if (job == null || !login(header, "userId")) {
			return answer(job == null ? error(header.getJobNumber(), 3, "Unknown job " + header.getJobNumber()) : authFailed(header.getJobNumber()), clientBuild, null);
		}
		Transfer t = transfer(job, header);
		t.data = TempFiles.getInstance().createTempFile("stdup");
		transfers.put(header.getSyncToken(), t);
		return answer(new Result(header.getJobNumber(), header.getSyncToken(), true, 0L), clientBuild, null);
	}

	private Transfer transfer(Job job, ProtocolMessage meta) {
		Transfer t = new Transfer();
		t.job = job;
		t.serverPath = (String) field(meta, "serverPath");
		t.path = (String) field(meta, "relativePath");
		t.md5 = (String) field(meta, "md5");
		t.lastModified = (Long) field(meta, "lastModified");
		return t;
	}

	/** The frames that carry file data, read in the wire format of FileUploadJob, DeltaMergeJob, FileUpload and PartialDataChunk. */
	private byte[] receiveData(int protocol, int clientBuild, InputStream in) throws IOException {
		int jobNumber = 0;
		long token = 0;
		try {
			Wire.i(in);
			jobNumber = Wire.i(in);
			token = Wire.l(in);
			Wire.s(in);
			Transfer t = transfers.get(token);
			if (t == null) {
				return answer(error(jobNumber, 2, "No file is waiting for sync token " + token), clientBuild, null);
			}
			if (protocol == 6) {
				return merge(t, jobNumber, token, clientBuild, in);
			}
			boolean last = true;
			long length;
			boolean zipped = false;
			if (protocol == 8) {
				Wire.i(in); // the protocol the chunk belongs to (4)
				int total = Wire.i(in), current = Wire.i(in), chunkSize = Wire.i(in), compressedSize = Wire.i(in);
				last = current >= total;
				zipped = compressedSize > 0;
				length = zipped ? compressedSize : chunkSize;
			} else {
				length = Wire.l(in);
			}
			try (OutputStream out = new FileOutputStream(t.data, protocol != 4)) {
				if (zipped) {
					ZipArchiver.extractStream(new LimitedStream(in, length), new NonClosing(out), "PDChunk.dat");
				} else if (new LimitedStream(in, length).transferTo(out) != length) {
					throw new IOException("The data ended prematurely.");
				}
			}
			if (last) {
				if (t.md5 != null && t.md5.length() == 32 && !t.md5.equalsIgnoreCase(Md5Utils.md5(t.data))) {
					throw new IOException("MD5 of the received data does not match " + t.md5);
				}
				finish(t, t.data, token);
			}
			return answer(new Result(jobNumber, token, true, length), clientBuild, null);
		} catch (ClientException | IOException e) {
			Transfer failed = transfers.remove(token);
			if (failed != null && failed.data != null) {
				failed.data.delete();
			}
			return answer(error(jobNumber, 2, e.getMessage()), clientBuild, null);
		}
	}

	/** DeltaMergeJob: the client's date, then the delta against the stored copy's blocks (as DeltaMergeJob.readBody merges it). */
	private byte[] merge(Transfer t, int jobNumber, long token, int clientBuild, InputStream in) throws IOException, ClientException {
		RsyncUtils utils = new RsyncUtils();
		t.lastModified = utils.readLong(in);
		File merged = TempFiles.getInstance().createTempFile("stdmerge");
		long received;
		try (RandomAccessFile original = new RandomAccessFile(t.stored, "r"); OutputStream out = new FileOutputStream(merged)) {
			received = utils.applyDeltaStream(t.blocks, t.blockSize, in, original, out, null);
		}
		if (!Md5Utils.md5(merged).equalsIgnoreCase(t.md5)) {
			merged.delete();
			transfers.remove(token);
			return answer(error(jobNumber, 2, "The merged file does not match the client's MD5 " + t.md5), clientBuild, null);
		}
		finish(t, merged, token);
		return answer(new Result(jobNumber, token, true, received), clientBuild, null);
	}

	private void finish(Transfer t, File data, long token) throws IOException {
		try (InputStream in = new FileInputStream(data)) {
			store.storeFile(t.job.login, t.job.profile, t.serverPath, t.path, in, t.lastModified, t.job.versions);
		} finally {
			data.delete();
			transfers.remove(token);
		}
	}

	/** BlockSignatureJob: the ChunkListJob of the stored copy, its block checksums after the message. */
	private byte[] signatures(BlockSignatureJob request, int clientBuild) throws IOException {
		if (!login(request, "userId")) {
			return answer(authFailed(request.getJobNumber()), clientBuild, null);
		}
		File stored = storedFile(request);
		if (stored == null || !stored.isFile()) {
			return answer(error(request.getJobNumber(), 2, field(request, "relativePath") + " is not on the server"), clientBuild, null);
		}
		int blockSize = (Integer) field(request, "blockSize");
		Transfer t = transfer(jobs.get(request.getJobNumber()), request);
		t.stored = stored;
		t.blockSize = blockSize;
		ChunkList reply = new ChunkList(request.getJobNumber(), request.getSyncToken(), new RsyncUtils().countBlocks(stored.length(), blockSize), stored.length());
		return answer(reply, clientBuild, out -> {
			t.blocks = request.writeBlocks(out, stored, new RsyncUtils(), blockSize);
			if (t.job != null) {
				transfers.put(request.getSyncToken(), t);
			}
		});
	}

	/** FileSendJob: the stored file with its date. */
	private byte[] sendFile(ProtocolMessage request, int clientBuild) {
		if (!login(request, "userId")) {
			return answer(authFailed(request.getJobNumber()), clientBuild, null);
		}
		File stored = storedFile(request);
		if (stored == null || !stored.isFile()) {
			return answer(error(request.getJobNumber(), 2, field(request, "relativePath") + " is not on the server"), clientBuild, null);
		}
		return answer(new Content(request.getJobNumber(), request.getSyncToken(), stored), clientBuild, null);
	}

	private File storedFile(ProtocolMessage meta) {
		return ServerStore.resolve(store.filesRoot((String) field(meta, "userId"), (String) field(meta, "profileName")),
				ServerStore.normalize((String) field(meta, "serverPath")) + "/" + ServerStore.normalize((String) field(meta, "relativePath")));
	}

	/** SeedingRequest: stored copies of the listed files that have their size take over the client's date. */
	private byte[] seed(ProtocolMessage request, InputStream in, int clientBuild) {
		if (!login(request, "userId")) {
			skipListing(in);
			return answer(authFailed(request.getJobNumber()), clientBuild, null);
		}
		File base = ServerStore.resolve(store.filesRoot((String) field(request, "userId"), (String) field(request, "profileName")),
				ServerStore.normalize((String) field(request, "serverPath")));
		long matched = 0;
		for (FileInfo entry = next(in); entry != null; entry = next(in)) {
			File stored = base == null ? null : ServerStore.resolve(base, (String) field(entry, "fileName"));
			if (stored != null && stored.isFile() && stored.length() == entry.getFileSize() && stored.setLastModified(entry.getLastModified())) {
				matched++;
			}
		}
		return answer(new Result(request.getJobNumber(), request.getSyncToken(), true, matched), clientBuild, null);
	}

	// ---------------------------------------------------------------- DR slave

	/**
	 * DRFileCopyRequest from a DR primary: one chunk of one of its files (its path, size, date, chunk count, chunk number,
	 * chunk size and options, then the chunk). The file is kept as dr/&lt;file name&gt; in the data folder; the first chunk
	 * starts it, the others are appended.
	 */
	private byte[] drCopy(int clientBuild, InputStream in) throws IOException {
		try {
			Wire.i(in);
			int jobNumber = Wire.i(in);
			long token = Wire.l(in);
			Wire.s(in);
			String path = Wire.s(in);
			Wire.l(in);
			long lastModified = Wire.l(in);
			int totalChunks = Wire.i(in), currentChunk = Wire.i(in), chunkSize = Wire.i(in);
			Wire.i(in);
			File copy = store.dataFile("dr/" + path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1));
			copy.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(copy, currentChunk > 1)) {
				if (new LimitedStream(in, chunkSize).transferTo(out) != chunkSize) {
					return answer(error(jobNumber, 2, "The chunk ended prematurely."), clientBuild, null);
				}
			}
			if (currentChunk >= totalChunks) {
				copy.setLastModified(lastModified);
			}
			return answer(new Pong(jobNumber, token), clientBuild, null);
		} catch (ClientException e) {
			return answer(error(0, 2, e.getMessage()), clientBuild, null);
		}
	}

	// ---------------------------------------------------------------- replies

	private interface Extra {
		void write(OutputStream out) throws IOException;
	}

	/** The reply message (its composite number carries this side's build when the client's is known), then any data. */
	private static byte[] answer(ProtocolMessage reply, int clientBuild, Extra extra) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			reply.setBuildNumber(BuildInfo.getInstance().getBuildNumber() >= 541 ? clientBuild : 0);
			reply.writeMessage(out);
			if (extra != null) {
				extra.write(out);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static ErrorJob error(int jobNumber, int priority, String message) {
		ErrorJob answer = new ErrorJob(jobNumber, 0L);
		answer.setPriorityAndMessage(priority, message);
		return answer;
	}

	private static ErrorJob authFailed(int jobNumber) {
		return error(jobNumber, 3, "Authentication failed. Check your login ID and password.");
	}

	private boolean login(ProtocolMessage request, String userField) {
		return store.checkLogin((String) field(request, userField), (String) field(request, "password"));
	}

	/** ResultJob with its outcome and value (the class has no setters). */
	private static class Result extends ResultJob {
		private final boolean success;
		private final long value;

		Result(int jobNumber, long syncToken, boolean success, long value) {
			super(jobNumber, 0L);
			setSyncToken(syncToken);
			this.success = success;
			this.value = value;
		}

		@Override
		protected void writeBody(OutputStream os) throws IOException {
			writeInt(os, success ? 1 : 0);
			writeLong(os, value);
		}
	}

	/** SingleFolderInitialResponse: the entries that need an action and, for clients that read it, the folder status. */
	private static class Listing extends SingleFolderInitialResponse {
		private final int folderStatus;
		private final boolean switchSeparators;

		Listing(int jobNumber, int folderStatus, boolean switchSeparators) {
			super(jobNumber, 0L);
			this.folderStatus = folderStatus;
			this.switchSeparators = switchSeparators;
		}

		void add(int action, String name) {
			if (action > 0) {
				SyncFileEntry entry = new SyncFileEntry();
				entry.setAction(action);
				entry.setFileName(name);
				getEntries().add(entry);
			}
		}

		@Override
		protected void writeBody(OutputStream output) throws IOException {
			writeInt(output, getEntries().size());
			if (buildNumber >= 541 && BuildInfo.getInstance().getBuildNumber() >= 744) {
				writeInt(output, folderStatus);
			}
			for (SyncFileEntry entry : getEntries()) {
				if (!entry.writeEntry(output, switchSeparators)) {
					throw new IOException("Unable to write " + entry);
				}
			}
		}
	}

	/** ChunkListJob header of a stored file; the checksums follow it. */
	private static class ChunkList extends ChunkListJob {
		private final int blockCount;
		private final long totalLength;

		ChunkList(int jobNumber, long syncToken, int blockCount, long totalLength) {
			super(jobNumber, syncToken);
			this.blockCount = blockCount;
			this.totalLength = totalLength;
		}

		@Override
		protected void writeBody(OutputStream output) throws IOException {
			writeInt(output, blockCount);
			writeLong(output, 0L);
			writeLong(output, totalLength);
		}
	}

	/** FileContentJob carrying a stored file. */
	private static class Content extends FileContentJob {
		private final File file;

		Content(int jobNumber, long syncToken, File file) {
			super(jobNumber, syncToken);
			this.file = file;
		}

		@Override
		protected void writeBody(OutputStream output) throws IOException {
			writeInt(output, 0);
			writeLong(output, file.lastModified());
			writeLong(output, file.length());
			Files.copy(file.toPath(), output);
		}
	}

	/** PayloadMessage acknowledging a ping or a DR copy. */
	private static class Pong extends PayloadMessage {
		Pong(int jobNumber, long syncToken) {
			super(jobNumber, syncToken);
		}

		@Override
		protected void writeBody(OutputStream output) throws IOException {
			writeString(output, "ok");
		}
	}

	/** The wire primitives of ProtocolMessage, for the data frames read here. */
	private static class Wire extends EmptyMessage {
		Wire() {
			super(0, 0L);
		}

		static int i(InputStream in) throws IOException, ClientException {
			return ProtocolMessage.readInt(in);
		}

		static long l(InputStream in) throws IOException, ClientException {
			return ProtocolMessage.readLong(in);
		}

		static String s(InputStream in) throws IOException, ClientException {
			return ProtocolMessage.readString(in, 1048576);
		}

		static long number(byte[] data, int offset, int length) {
			long value = 0;
			for (int i = offset; i < offset + length && i < data.length; i++) {
				value = (value << 8) | (data[i] & 0xff);
			}
			return length == 4 ? (int) value : value;
		}
	}

	/** At most a given number of bytes of a stream. */
	private static class LimitedStream extends InputStream {
		private final InputStream in;
		private long left;

		LimitedStream(InputStream in, long left) {
			this.in = in;
			this.left = left;
		}

		@Override
		public int read() throws IOException {
			if (left <= 0) {
				return -1;
			}
			left--;
			return in.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) {
				return -1;
			}
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n > 0) {
				left -= n;
			}
			return n;
		}
	}

	/** Keeps ZipArchiver.extractStream from closing the file it appends to. */
	private static class NonClosing extends java.io.FilterOutputStream {
		NonClosing(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			flush();
		}
	}

	// ---------------------------------------------------------------- reflection (the message classes have no getters)

	static Object field(Object target, String name) {
		try {
			return declared(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object target, String name, Object value) {
		try {
			declared(target.getClass(), name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field declared(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("No field " + name + " in " + type.getName());
	}
}
