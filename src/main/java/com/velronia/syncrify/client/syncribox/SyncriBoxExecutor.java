package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.AppRestarter;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientBackupListener;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.FileMetaInfo;
import com.velronia.syncrify.client.PreferredHostResolver;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.SharedFolderInfo;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.AuthConfig;

import app.config.XmlConfig;
import app.file.FileMover;
import app.file.FileOperations;
import fileio.FileWatchListener;
import fileio.FileWatcher;
import app.file.SharedFolderResolver;
import app.file.SharedFolderResolver.SharedPathType;

import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.FileLocker;
import app.util.OsDetector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NodeList;

public class SyncriBoxExecutor
implements FileWatchListener
{
	static public String getDefaultFolderName() {
		return ClientBranding.getInstance().getDefaultValues().getProperty("syncribox.folder.name", "SyncriBox");
	}

	static public ClientProfile2 getProfile(String userId) {
		ClientProfile2 profile = ClientProfile2.findOrCreateSyncriBox( userId, false);
		
		if( profile.isValid()) {
			return profile;
		} else {
			return null;
		}
	}
	
	private static void applyFolderIcon(File homeFolder) {
		if( OsDetector.isWindows()) {
			writeDesktopIni(homeFolder);
		}
	}

	private static void writeDesktopIni(File homeFolder) {	
		SyncriServerClient cUtils= new SyncriServerClient();
		
		byte[] imageBytes= cUtils.loadImageBytes("images/syncriBoxIcon.gif");

		File iconFile= new File( homeFolder, "syncriboxhf.ico");
		CommonUtils.writeBytes(iconFile, imageBytes);

		FileOperations fio= FileMover.getInstance();
        try {
        	fio.setSystemAttribute(homeFolder);
        	
    		String NL= "\r\n";
    		StringBuffer buffer= new StringBuffer();
    		buffer.append( "[.ShellClassInfo]").append( NL)
    			.append( "IconFile=").append( "syncriboxhf.ico").append( NL)
    			.append( "IconIndex=0").append( NL)
    			.append( "InfoTip=Private cloud folder for ").append( ClientBranding.getInstance().getAppTitle( "SyncriBox")).append( NL);

    		File desktopIni= new File( homeFolder, "desktop.ini");
    		CommonUtils.writeString(desktopIni, buffer.toString());

    		fio.setHiddenSystemAttribute( desktopIni);
    		fio.setHiddenSystemAttribute( iconFile);
        } catch( IOException e) {
        	LoggingFW.log(40000, "SyncriBoxExecutor", "Unable to set hidden attr for SyncriBoxHF.ico");
        }
	}
	
	private ClientProfile2 activeProfile;
	private List<SharedFolderInfo> sharedProjects;

	class WatchedFile {
		FileEventType eventType;
		long lastEventTime= System.currentTimeMillis();
		long lastRunTime;
		boolean modifiedOnClient;
		WatchState state= WatchState.wsNeverWatched; 
		
		WatchedFile( FileEventType eventType, boolean modifiedOnClient) {
			this.eventType= eventType;
			this.modifiedOnClient= modifiedOnClient;
		}
		
		public String getEventTypeName() {
			if( eventType== FileEventType.FILE_CREATE) {
				return "FILE_CREATE";
			} else if( eventType== FileEventType.FILE_DELETED) {
				return "FILE_DELETED";
			} else if( eventType== FileEventType.FILE_MODIFIED) {
				return "FILE_MODIFIED";
			} else {
				return "UNKNOWN_EVENT";
			}
		}
		
		/**
		 * Returns a boolean value to indicate if the watched file is ready to run
		 * a backup. 
		 */
		boolean isReadyToRun() {
			// If the last run time is less than last event time 
			// and the state is queued, only then returns true
			if( lastRunTime< lastEventTime && state== WatchState.wsQueued) {
				return true;
			} else {
				return false;
			}
		}
		
		boolean isStale() {
			if( lastEventTime< System.currentTimeMillis()- 300000) {
				// Has not changed in the last 5 minutes
				return true;
			} else {
				return false;
			}
		}

		public String toString() {
			return "LastEvent: "+ CommonUtils.formatDateAndTime( lastEventTime) +
					", LastRunTime: "+ CommonUtils.formatDateAndTime( lastRunTime) + 
					", State: "+ state +
					", type: "+ eventType +
					", modifiedOnClient: "+ modifiedOnClient;
		}
		
		
	}	
	enum WatchState {wsCompleted, wsNeverWatched, wsQueued, wsRunning}
	
	private BackupWatcher backupWatcher;
	private SyncriBoxCredentials credentials;
	private boolean fullBackupRunning= false;
	private long lastFullBackupTime;
	private long lastArtifactId;				// runServerWatcher uses this field only.
	private long lastSharedCheckTime;
	private FileMetaInfo rwpParam;
	private boolean paused= false;
	private volatile boolean stopped= false;
	private volatile Thread clientWatcherThread;	// The threads of the latest start(); older ones exit
	private volatile Thread serverWatcherThread;

	private Hashtable<Path, WatchedFile> watchedFiles= new Hashtable<Path, WatchedFile>();

	public SyncriBoxExecutor( BackupWatcher backupWatcher) {
		this.backupWatcher= backupWatcher;
	}
	
	private void addSpecialFolders(List<File> includedFolders) {
		SharedFolderResolver spFolders= new SharedFolderResolver();

		if( (credentials.getFolderBitmap()& 1)== 1) {
			if( spFolders.getSharedFolder( SharedPathType.SP_DESKTOP)!= null) {
				includedFolders.add( spFolders.getSharedFolder( SharedPathType.SP_DESKTOP));	
			}
		}
		if( (credentials.getFolderBitmap()& 2)== 2) {
			if( spFolders.getSharedFolder( SharedPathType.SP_DOCUMENTS)!= null) {
				includedFolders.add( spFolders.getSharedFolder( SharedPathType.SP_DOCUMENTS));	
			}
		}
		if( (credentials.getFolderBitmap()& 4)== 4) {
			if( spFolders.getSharedFolder( SharedPathType.SP_MUSIC)!= null) {
				includedFolders.add( spFolders.getSharedFolder( SharedPathType.SP_MUSIC));
			}
		}
		if( (credentials.getFolderBitmap()& 16)== 16) {
			if( spFolders.getSharedFolder( SharedPathType.SP_VIDEOS)!= null) {
				includedFolders.add( spFolders.getSharedFolder( SharedPathType.SP_VIDEOS));
			}
		}
		if( (credentials.getFolderBitmap()& 8)== 8) {
			if( spFolders.getSharedFolder( SharedPathType.SP_PICTURES)!= null) {
				includedFolders.add( spFolders.getSharedFolder( SharedPathType.SP_PICTURES));
			}
		}		
	}
    
	private void configureProfile(SyncriBoxCredentials credentials, List<File> includedFolders) {
		// Fetch the configuration from server
		AuthConfig conf= new SyncriServerClient().fetchServerConfig( credentials);

		// If configuration information was not valid, return
		if( conf== null) {
			LoggingFW.log( 40000, this, "Unable to add profile for SyncriBox. Server configuration parameters is invalid.");
			return;
		}
		
		// Apply the new configuration to backup watcher
		if( backupWatcher!= null) backupWatcher.setConfig( conf);
		
		ClientProfile2 aProfile= ClientProfile2.findOrCreateSyncriBox( credentials.getUid(), true);
		aProfile.setServerUrl( credentials.getServerUrl());
		aProfile.setUserEmail( credentials.getUid());
		aProfile.setPassword( credentials.getPwd());
		aProfile.setBackupType( 1);
		aProfile.setCompressFiles( true);
		aProfile.setCreator( System.getProperty( "user.name"));
		aProfile.setDeleteFromServer( true);
		aProfile.setDirection( 1);
		aProfile.setEncryptionKey( conf.getEncPassword());
		aProfile.setSharedProjectsEnabled( true);
		aProfile.applySharedProjectConfig( conf);
		
		if( includedFolders!= null && includedFolders.size()> 0) {
			List<BackupSelectionEntry> includedObjects= new ArrayList<BackupSelectionEntry>();
			for( File oneFolder: includedFolders) {
				BackupSelectionEntry oneHolder= new BackupSelectionEntry();
				oneHolder.setServerPath( ClientProfile2.uniqueServerName( oneFolder, includedObjects));
				oneHolder.setIncludedFileName( oneFolder.getAbsolutePath());
				oneHolder.setSelectionFilter( "^~|^*.tmp|^.DS_Store|^thumbs.db|^desktop.ini|^syncriboxhf.ico");
				includedObjects.add( oneHolder);
			}
			aProfile.setIncludedObjects(includedObjects);
		}
			
		aProfile.setSchedulingType( 3);
		aProfile.setVersionsToKeep( conf.isVersioningEnabled()? 10_000_000: 0);
		aProfile.save( false);
		
		new SyncriServerClient().clearRwp(aProfile, false, true);
	}

	/**
	 * Check if any new shared projects were added since last check. If so, reset the full
	 * backup time so that a next iteration of full backup is run, which should take care of
	 * backing up all the new projects. The method only checks for NEW projects, it does not
	 * run full backup for any other activity on shared projects. 
	 */
	private void checkSharedProjects() {
		if( activeProfile== null) return;

		try {
			List<SharedFolderInfo> newlyAddedProjects= new SyncriServerClient().fetchSharedFolders(
				activeProfile.getPreferredServer(), 
				activeProfile.getUserEmail(), 
				activeProfile.getPassword());
			
			if( sharedProjects== null) {
				// This happens the first time we are checking shared projects
				sharedProjects= newlyAddedProjects;
				return;
			}
			
			// If the number of shared projects changed, run a full backup
			if( sharedProjects.size()!= newlyAddedProjects.size()) {
				LoggingFW.log( 20000, "SyncriBoxExecutor", "A new shared project discovered. Will run a full backup");
				sharedProjects= newlyAddedProjects;
				lastFullBackupTime= 0;
				return;
			}
			
			// Next check if the new list is a subset of existing list, which it should be
			for( SharedFolderInfo candidate: newlyAddedProjects) {
				boolean foundIt= false;
				for( SharedFolderInfo existing: sharedProjects) {
					if( existing.getId().equals( candidate.getId())) {
						foundIt= true;
					}
				}
				if( foundIt== false) {
					lastFullBackupTime= 0;
					LoggingFW.log( 20000, "SyncriBoxExecutor", "A new shared project discovered. Will run a full backup");
					sharedProjects= newlyAddedProjects;
					return;
				}
			}
		} catch( Throwable t) {
			LoggingFW.log( 40000, this, "A "+ t.getClass().getName()+ " exception raised while trying to fetch modified projects. "+ t.getMessage());
		}
	}

	/**
	 * Checks with server, if any backups have taken place from other machines. If changes are 
	 * found, those changes are re-run locally. 
	 */
	protected void runServerWatcher() {
		long lastArchitectedFetched= 0;
		while( !stopped && Thread.currentThread()== serverWatcherThread) {
			lastArchitectedFetched= System.currentTimeMillis();
			CommonUtils.sleepMillis( 60_000);	// Pause for a minute
			if( stopped || Thread.currentThread()!= serverWatcherThread) return;
			
			if(( System.currentTimeMillis()- lastArchitectedFetched)> 120_000) {
				// A sleep take place between 2 calls and 2 minutes have lapsed. We will assume
				// that the machine went to sleep. In which case, we will set the full backup time
				// to a day and 1 second ago.
				lastFullBackupTime= System.currentTimeMillis()- 86_401_000;
				LoggingFW.log( 10000, "SyncriBoxExecutor", "Running a full backup. Looks like machine woke up from sleep");
				
				runScheduledBackup();
			}
			
			fetchArtifacts();
		}
	}
	
	public String describeWatchedFiles() {
		Enumeration<Path> keys= watchedFiles.keys();
		StringBuffer buffer= new StringBuffer();
		while( keys.hasMoreElements()) {
			Path onePath= keys.nextElement();
			WatchedFile anEvent= watchedFiles.get( onePath);
			buffer.append( onePath.toString())
				.append( " - ")
				.append( anEvent.toString())
				.append( CommonUtils.lineSeparator);
		}
		return buffer.toString();
	}
	
    public int start() {
    	// Get a active profile. If we cannot find one, lets cancel the startup process
    	activeProfile= getProfile(credentials.getUid());
    	if( activeProfile== null) return 1;
    	        
        // Ensure that the local encryption key matches the key on server
        if( backupWatcher.verifyPassword( activeProfile.getEncryptionKey())== false) {
        	LoggingFW.log( 30000, this, "Encryption password does not match with server's key");
        	activeProfile.setEncryptionKey( backupWatcher.getPassword());
        	activeProfile.save( false);
        }

        stopped= false;
        startWatching();

        Runnable task= new Runnable() {
			@Override
			public void run() {
				SyncriBoxExecutor.this.clientWatcherLoop();
			}
		};
		
        clientWatcherThread= new Thread( task);
        clientWatcherThread.setName( "clientWatcher");
        clientWatcherThread.start();
        
        // Synchronize events from any other machines sharing this account
        task= new Runnable() {
			@Override
			public void run() {
				try {
					SyncriBoxExecutor.this.runServerWatcher();
				} catch( Throwable t) {
					LoggingFW.log( 50000, this, "Watcher thread died unexpected. "+ t.getMessage(), t);
				}
			}
		};
		
        serverWatcherThread= new Thread( task);
        serverWatcherThread.setName( "serverWatcher");
        serverWatcherThread.start();
        
        return 0;
    }
	
	private void fetchArtifacts() {
		if( paused) {
			LoggingFW.log( 10000, "SyncriBoxExecutor", "Skipping artifact fetching. Backup is in progress.");
			return;
		}

		try {
			int hostIndex= PreferredHostResolver.getInstance().findPreferredHostIndex( activeProfile);

			SyncriServerClient cUtils= new SyncriServerClient();
			LoggingFW.log( 10000, "SyncriBoxExecutor", "Fetching artifact");
			String xml= cUtils.fetchSyncEvents( activeProfile.resolveServerHost( hostIndex, false), 
					activeProfile.getUserEmail(), activeProfile.getPassword(), lastArtifactId);
			
			if( LoggingFW.isDebugEnabled( "SyncriBoxExecutor")) {
				LoggingFW.log( 10000, "SyncriBoxExecutor", "Artifact: "+ xml);
			}
			
			XmlConfig reader= new XmlConfig( CommonUtils.stringStream( xml));
			int statCode= Integer.parseInt( reader.getNodeValue( "StatCode"));
			if( statCode== -2) {
				// Invalid password error
				LoggingFW.log( 40000, this, "Authentication failed. Ensure userid/password is correct.");
				return;
			}
			if( statCode!= 1) return;
			
			long lastIdOnServer= Long.parseLong( reader.getNodeValue( "LastId"));
			if( lastIdOnServer>= 0 && lastIdOnServer< lastArtifactId) {
				// Server restarted, so lets reset the last Id
				lastArtifactId= lastIdOnServer; 
				LoggingFW.log( 20000, this, "Detected a server restart. Resetting last ID.");
			}
			
			NodeList nodes= reader.getDocument().getElementsByTagName( "SyncriBoxArtifact");
			HashSet<String> candidatePathForBackup= new HashSet<String>();
			for( int i= 0; i< nodes.getLength(); i++) {
				long artId= Long.parseLong( reader.getEmbeddedNodeValue( nodes.item( i), "Id"));
				String serverPath = reader.getEmbeddedNodeValue( nodes.item( i), "ServerPath");
				String remainingPath = reader.getEmbeddedNodeValue( nodes.item( i), "DeeperFolderName");

				if( artId> lastArtifactId) {
					lastArtifactId= artId;
				}
				
				// deep folder path is relative to top level folder path on server. So we have to reverse
				// the entire process and get client folder name i.e. includedFileName and add the relative
				// path to the folder in question. Then back it up. 
				BackupSelectionEntry includedHolder= activeProfile.findIncludedByServerPath(serverPath);
				if( includedHolder== null) {
					LoggingFW.log( 20000, "SyncriBoxExecutor", "Skipping artifact for "+ serverPath+ ". It is not included in this profile.");
					continue;
				}
				String oneCandidate= new StringBuilder( String.valueOf( includedHolder.getIncludedFileName()))
						.append( "|")
						.append( includedHolder.resolveFile( remainingPath).getAbsolutePath()).toString();
				candidatePathForBackup.add( oneCandidate);
				LoggingFW.log( 10000, "SyncriBoxExecutor", "Adding: "+ oneCandidate+ " for backup");
			}
			
			Iterator<String> candidateEntries= candidatePathForBackup.iterator();
			while( candidateEntries.hasNext()) {
				String oneCandidate= candidateEntries.next();
				DelimitedTokens tokens= new DelimitedTokens( oneCandidate, "|");
				LoggingFW.log( 10000, "SyncriBoxExecutor", "Running backup on: "+ tokens.getToken( 0)+ ", path: "+ tokens.getToken( 1));
				runBackup( new File( tokens.getToken( 0)), new File( tokens.getToken( 1)), false);
			}

		} catch( Exception e) {
			LoggingFW.log(40000, this, "Unable to fetch SyncriBox artifacts. "+ e.getMessage());
		}
	}

	public FileMetaInfo getRwpParam() {
		if( rwpParam!= null) return rwpParam;
		
		if( activeProfile!= null) {
			try {
				rwpParam= new SyncriServerClient().fetchFileMeta(activeProfile.getPreferredServer());
			} catch( IOException e) {
				LoggingFW.log(40000, this, "Unable to fetch RWP Param. "+ e.getMessage());
			}
		}
		
		return rwpParam;
	}

	/**
	 * Called by the file watcher for every file event
	 */
	@Override
	public void onFileEvent(Path thePath, FileEventType eventType) {
		if( activeProfile== null) {
			LoggingFW.log(30000, this, "Active Profile is null in. Cannot add file.");
			return;
		}
		if( shouldIgnore(thePath)) return;
		if(paused) {
			// If the dir watcher is paused, backup will be running. Lets ignore any dir
			// watch events, because they will start occurring as files are being modified
			// during the backup itself.
			LoggingFW.log( 20000, this, "Ignoring file save events while paused");
			return;
		}
		
		WatchedFile aFolder= watchedFiles.get( thePath);
		if( aFolder== null) {
			if( thePath.toFile().length()== 0 && thePath.toFile().lastModified()> System.currentTimeMillis()- 300_000) {
				LoggingFW.log( 10000, "SyncriBoxExecutor", "Skipping "+ thePath.toString()+ ". It appears to be a new file that has not been changed.");
				return;
			}
			aFolder= new WatchedFile( eventType, true);
			aFolder.state= WatchState.wsQueued;
			WatchedFile prevFolder= watchedFiles.put( thePath, aFolder);
			if( prevFolder== null) {
				LoggingFW.log( 10000, "SyncriBoxExecutor", "Adding "+ thePath.toString()+ " to watched files.");
			} else {
				LoggingFW.log( 10000, "SyncriBoxExecutor", "Adding "+ thePath.toString()+ " to watched files. Previous state: "+ prevFolder.state);
			}
		} else if( aFolder.state== WatchState.wsRunning) { 
			// If there was a prior event and a backup is currently running on it, then ignore the 
			// current event
			LoggingFW.log( 10000, "SyncriBoxExecutor", "A backup is already running for "+ thePath.toString()+ ". Will NOT modify any data for this file.");
			return;
		} else {
			aFolder.lastEventTime= System.currentTimeMillis();
			aFolder.eventType= eventType;

			if( aFolder.state== WatchState.wsCompleted || aFolder.state== WatchState.wsNeverWatched) {
				// If it has completed, lets schedule one more run so that we can pick 
				// up the later modifications if any
				aFolder.state= WatchState.wsQueued;
			}
		} 
	}
	
	public ClientProfile2 getActiveProfile() {
		return activeProfile;
	}

	public File getHomeFolder( String homeFolderName) {
    	if( homeFolderName== null || homeFolderName.isEmpty()) {
    		homeFolderName= SyncriBoxExecutor.getDefaultFolderName();
    	}
		String sBoxRoot= System.getProperty( "syncribox.root", System.getProperty( "user.home"));
		File homeFolder= new File( sBoxRoot, System.getProperty( "syncribox.home", homeFolderName));
		if( homeFolder.exists()== false) {
			if( homeFolder.mkdirs()) {
				applyFolderIcon( homeFolder);
			}
		}
    	return homeFolder;
	}

	private int countModifiedFiles() {
		int count= 0;
		Collection<WatchedFile> values= watchedFiles.values();
		for( WatchedFile oneFile: values) {
			if( oneFile.isReadyToRun()) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Returns true if the path should not be backed up, e.g. folders and temporary
	 * files like ~tmpXXX.tmp
	 * 
	 * @param thePath - The path of the file that changed on the file system
	 */
	private boolean shouldIgnore(Path thePath) {
		if( thePath== null) return true;

		File theFile= thePath.toFile();
		if( theFile.isDirectory()) return true;			// Ignoring folders
		if( theFile.getName().startsWith( "~")) return true; 
		if( theFile.getName().toLowerCase().endsWith( ".tmp")) return true; 
		return false;
	}

	void applySharedProjectIcon(File homeFolder) {
		if( OsDetector.isWindows()) {
			writeSharedProjectIni(homeFolder);
		}
	}

	private void writeSharedProjectIni(File homeFolder) {
		SyncriServerClient cUtils= new SyncriServerClient();
		byte[] imageBytes= cUtils.loadImageBytes("images/sharedProj.gif");

		File iconFile= new File( homeFolder, "syncriboxhf.ico");
		CommonUtils.writeBytes(iconFile, imageBytes);

		FileOperations fio= FileMover.getInstance();
        try {
        	fio.setSystemAttribute(homeFolder);
        	
    		String NL= "\r\n";
    		StringBuffer buffer= new StringBuffer();
    		buffer.append( "[.ShellClassInfo]").append( NL)
    			.append( "IconFile=").append( "syncriboxhf.ico").append( NL)
    			.append( "IconIndex=0").append( NL)
    			.append( "InfoTip=Shared Project folder for ").append( ClientBranding.getInstance().getAppTitle( "SyncriBox")).append( NL);

    		File desktopIni= new File( homeFolder, "desktop.ini");
    		CommonUtils.writeString(desktopIni, buffer.toString());

    		fio.setHiddenSystemAttribute( desktopIni);
    		fio.setHiddenSystemAttribute( iconFile);
        } catch( IOException e) {
        	LoggingFW.log(40000, "SyncriBoxExecutor", "Unable to set hidden attr for sharedProj.ico");
        }
	}

	public void updateFolders(List<FolderItem> folderNames, SyncriBoxCredentials newCreds) {
		credentials= newCreds;
		
		ClientProfile2 cand= getProfile( credentials.getUid());
		if( cand== null) {
			/** This is the first folder being selected */
			List<File> includedFolders= new ArrayList<File>();
			for( FolderItem oneFolder: folderNames) {
				if( oneFolder.type<= 1) {
					File aFolder= new File( oneFolder.path);
					includedFolders.add( aFolder);
				}
			}
			addSpecialFolders( includedFolders);
			configureProfile( credentials, includedFolders);
			return;
		}

		for( FolderItem oneNewTopLevelFolder: folderNames) {
			if( oneNewTopLevelFolder.type<= 1) {
				cand.addIncludedFolder( new File( oneNewTopLevelFolder.path), "^~|^*.tmp|^.DS_Store|^thumbs.db|^desktop.ini|^syncriboxhf.ico");
			}
		}
	
		// Now check if any folders were removed			
		List<BackupSelectionEntry> existingFolders= cand.getIncludedObjects();
		List<BackupSelectionEntry> removedFolders= new ArrayList<BackupSelectionEntry>();
		for( BackupSelectionEntry oneExisting: existingFolders) {
			// Find this existing folder in new list
			boolean foundIt= false;
			for( FolderItem listFolderItem: folderNames) {
				String fName= listFolderItem.path;
				String fName2= oneExisting.getIncludedFileName();
				if( fName.equals( fName2)) {
					foundIt= true;
				}
			}
			if( foundIt== false) {
				removedFolders.add(oneExisting);
			}
		}
		for( BackupSelectionEntry removalCandidate: removedFolders) {
			existingFolders.remove( removalCandidate);
		}
		
		if( cand.getUserEmail().equals( credentials.getUid())== false) {
			cand.setUserEmail( credentials.getUid());
		}
		if( cand.getPassword().equals( credentials.getPwd())== false) {
			cand.setPassword( credentials.getPwd());
		}
		if( cand.getServerUrl().equals( credentials.getServerUrl())== false) {
			cand.setServerUrl( credentials.getServerUrl());
		}
		
		cand.save(false);
		
		activeProfile= cand;
	}

	public SyncriBoxCredentials loadCredentials() {
		String login= SyncriBoxLoginStore.getInstance().getLogin();
		if( login== null || login.isEmpty()) {
			return null;
		} else {
			ClientProfile2 theProfile= getProfile( login);

			if( theProfile== null) {
				return null;
			}
			
			SyncriBoxCredentials creds= new SyncriBoxCredentials();
			creds.setPwd( theProfile.getPassword());
			creds.setServerUrl( theProfile.getServerUrl());
			creds.setUid( theProfile.getUserEmail());
			return creds;
		}
	}

	/**
	 * Pauses the folder watcher, runs a backup on the selection and resumes watching
	 * 
	 * @param topLevelFolderForSelectedFolder
	 * @param selectedFileOrFolder
	 * @param singleFolderBackupRecursive
	 */
	public void runBackup( File topLevelFolderForSelectedFolder, File selectedFileOrFolder, boolean singleFolderBackupRecursive) {
		paused= true;
		try {
			FileWatcher.getInstance().suspend();
			try {
				backupSelection(activeProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);
			} finally {
				// After the scan is done, or failed, lets fetch the new list and start scanning again
				List<BackupSelectionEntry> includedList= activeProfile.getIncludedNotExcluded();
				List<Path> sList= new ArrayList<Path> ();
				for( BackupSelectionEntry oneHolder: includedList) {
					sList.add( new File( oneHolder.getIncludedFileName()).toPath());
				}
				
				// Once backup is done, resume folder watching
				paused= false;
				FileWatcher.getInstance().watchPaths( sList);
			}
		} catch( Throwable e) {
			LoggingFW.log( 40000, this, "Unable to pause dirWatcher and run backup. Error: "+ e.getMessage());
		} finally {
			paused= false;
		}
	}	
	
	/**
	  * This method forces full backup.
	  */
	public void forceFullBackup() {
		lastFullBackupTime= 0;
	}
	
	/**
	 * This thread watches the events pushed by the file watcher and runs a backup on
	 * any changes that are discovered.
	 * 
	 * This is different from server watcher thread. This thread watches for local file system 
	 * changes as opposed to changes that happen on other machines. 
	 */
	private void clientWatcherLoop() {
		while( true) {
			try {
				// Pause for about 10 seconds between runs
				Thread.sleep( 10000);					
			} catch( InterruptedException e) {
				return;
			}
			if( stopped || activeProfile== null || Thread.currentThread()!= clientWatcherThread) return;
			
			try {					
				runScheduledBackup();				
				processWatchedFiles();
			} catch( Throwable e) {
				LoggingFW.log( 40000, this, "Ran into error in SyncriBox execution thread. "+ e.getMessage());
			}
		}
	}

	private void runScheduledBackup() {
		if( fullBackupRunning) {
			lastSharedCheckTime= System.currentTimeMillis();
			return;
		}
		
		if( lastSharedCheckTime< System.currentTimeMillis()- (1000*60* 2)) {
			// Run the shared project check every 2 minutes, irrespective
			checkSharedProjects();
			lastSharedCheckTime= System.currentTimeMillis();
		}
		
		if( lastFullBackupTime< System.currentTimeMillis()- (1000* 60* 60* 24)) {
			// If a restart was requested, exit so that the app can be relaunched
			File restartFile= new File( ClientEnvironment.getInstance().getConfigFolderPath(), "RestartSBox.txt");  
			if( restartFile.exists()) {
				if( AppRestarter.getInstance().relaunchClient()) {
					System.exit( 0);
					return;
				}
			}
			
			// If more than 24 hours have elapsed since last backup, OR we are forcing it, lets
			// go ahead and run a backup
			LoggingFW.log(20000, this, "Running a full daily backup.");
			fullBackupRunning= true;
			runBackup( null, null, true);
			fullBackupRunning= false;
		}
	}

	/**
	 * This method is independent of class. It receives profile as a parameter
	 */
	private void backupSelection(ClientProfile2 oneProfile, File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive) {
		/** If the file being backed up is a .rwp file, we should not run backup for it */
		getRwpParam();
		if( rwpParam!= null && selectedFileOrFolder!= null && oneProfile!= null && selectedFileOrFolder.getName().equals( rwpParam.name)) {
			if( oneProfile.isTopLevelFolder( topLevelFolderForSelectedFolder.getAbsolutePath())) {
				return;
			}
		}

		ClientBackupListener runner= new ClientBackupListener();

		// Pause the BackupWatcher while this thread runs the backup
		backupWatcher.showBusyStatus();
		runner.runBackupForProfile( oneProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);
		
		// Now that backup is completed, resume the Backup Watcher
		backupWatcher.showIdleStatus();

		// If a full backup failed, retry it in about a minute
		if( selectedFileOrFolder== null && topLevelFolderForSelectedFolder== null) {
			if( runner.isLastRunFailed()) {
				lastFullBackupTime= System.currentTimeMillis()- (1000* 60* 60* 24)+ 60_000;
				LoggingFW.log( 10000, "SyncriBoxExecutor", "Failed to run a full backup, setting the lastFullBackupTime to "+ CommonUtils.formatDateAndTime( lastFullBackupTime));
			} else {
				lastFullBackupTime= System.currentTimeMillis();
			}
		}
	}

	/**
	 * Run backup only if the number of files in the watched list are small. If it is a big
	 * number, we should just run a full backup.
	 */
	private void processWatchedFiles() {
		if( LoggingFW.isDebugEnabled("SyncriBoxExecutor")) logWatchedFiles();
		
		int maxFileCountBeforeRunningFull= CommonUtils.parseIntOrDefault2( System.getProperty( "max.file.count.for.fullbackup", "15"), 15);
		int modifiedFileCount= countModifiedFiles();
		if( modifiedFileCount> maxFileCountBeforeRunningFull) {
			lastFullBackupTime= 0;
			LoggingFW.log(20000, this, modifiedFileCount+ " files were modified, which is more than "+ maxFileCountBeforeRunningFull+ ". Will run a full backup in about a minute");
			
			CommonUtils.sleepMillis(60_000);
			watchedFiles.clear();
			return;
		} else if( modifiedFileCount> 0) {
			LoggingFW.log( 10000, "SyncriBoxExecutor", modifiedFileCount+ " files(s) found modified while watching.");
		}

		Enumeration<Path> keys= watchedFiles.keys();
		List<Path> removalCandidates= new ArrayList<Path>();
		FileOperations writeChecker= FileMover.getInstance();
		while( keys.hasMoreElements()) {
			Path onePath= keys.nextElement();
			WatchedFile aWatchedFile= watchedFiles.get(onePath);
			LoggingFW.log( 10000, "SyncriBoxExecutor", "Watcher woke up for: "+ onePath + " - "+ aWatchedFile.getEventTypeName());
			
			if( System.getProperty( "check.writable.b4.watched.backup", "true").equals( "true")) {
				// Skip files that are currently being modified
				boolean isNotBeingModified= writeChecker.isWritable(onePath.toFile());
				if( !isNotBeingModified) {
					LoggingFW.log( 10000, "SyncriBoxExecutor", onePath.toString()+ " is currently being modified. Will wait...");
					continue;
				}
			}
			
			if( aWatchedFile.isReadyToRun()) {
				LoggingFW.log( 10000, "SyncriBoxExecutor", "Path: "+ onePath+ " with event: "+ aWatchedFile.getEventTypeName()+ " is ready to run.");
				
				boolean haveToRun= false;
				if( aWatchedFile.eventType== FileEventType.FILE_DELETED) {
					// First check if the file was recently modified, if so, lets skip deleting it
					if( onePath.toFile().lastModified()< System.currentTimeMillis()- 60_000) {
						haveToRun= true;
					}
					LoggingFW.log( 10000, "SyncriBoxExecutor", "Running a delete on  "+ onePath);
				} 

				// If a created file, has not been modified in last 1 minute, we will back it up right away. 
				if( aWatchedFile.eventType== FileEventType.FILE_CREATE) {
					if( aWatchedFile.lastEventTime< System.currentTimeMillis()- 60_000) {
						// File created long time ago, so can back it up
						haveToRun= true;
						LoggingFW.log( 10000, "SyncriBoxExecutor", "Running a new file  "+ onePath);
					} else {
						LoggingFW.log( 10000, "SyncriBoxExecutor", "Skipping a new file  "+ onePath+ ". Will wait a minute for it to settle");
					}
				} 
				
				// Otherwise run only if the file can be locked
				else {
					FileLocker lock= new FileLocker();
					if( lock.canLock(onePath)) {
						haveToRun= true;
						LoggingFW.log( 10000, "SyncriBoxExecutor", "Running "+ aWatchedFile.eventType+" on "+ onePath);
					}
				}

				if( haveToRun) {
					aWatchedFile.state= WatchState.wsRunning;
				
					File theFile= onePath.toFile();
					BackupSelectionEntry aTopLevelFolder= activeProfile.findIncludedForPath( theFile.getAbsolutePath());

					if( aTopLevelFolder== null) {
						LoggingFW.log( 40000, this, "Unable to find the top level folder for "+ theFile);
					} else if( theFile.exists()) {
						// File exists, so it could have changed in some way
						// so it needs to be backed up, or it could be a new entry
						backupSelection(activeProfile, theFile, new File( aTopLevelFolder.getIncludedFileName()), false);
					}  else {
						if( theFile.getParentFile()!= null) {
							// Does not exist any more, back up the parent folder instead
							backupSelection(activeProfile, theFile.getParentFile(), new File( aTopLevelFolder.getIncludedFileName()), false);
						}
					}
					aWatchedFile.lastRunTime= System.currentTimeMillis();
					aWatchedFile.state= WatchState.wsCompleted;
				}
			}
			
			// Check if the file is stale, if so remove that
			if( !onePath.toFile().exists() || aWatchedFile.isStale()){
				// Files that dont exist and files that are stale
				removalCandidates.add(onePath);
			}
		}
		
		for( Path oneRemovalPath: removalCandidates) {
			watchedFiles.remove(oneRemovalPath);
		}
	}

	public void setCredentials( SyncriBoxCredentials creds) {
		this.credentials= creds;
	}

	/**
	 * Registers this listener and starts watching the included folders of the active profile
	 */
	private void startWatching() {
		try {
			FileWatcher.getInstance().addListener( this);
			
			List<BackupSelectionEntry> includedObjects= activeProfile.getIncludedObjects();
			for( BackupSelectionEntry oneIncludedObject: includedObjects) {
				File aFile= new File( oneIncludedObject.getIncludedFileName());
				if( aFile.exists() && aFile.isDirectory()) {
					try {
						FileWatcher.getInstance().watchPath(aFile.toPath());
					} catch( Exception e) {
						LoggingFW.log(40000, this, "Unable to add "+ aFile.getAbsolutePath()+ " to watch list. "+ e.getMessage());
					}
				}
			}
		} catch( Throwable t) {
			LoggingFW.log(40000, this, "Unable to start watching folders: "+ t.getMessage());
		}
	}

	public void stop() {
		try {
			stopped= true;
			FileWatcher.getInstance().suspend();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * If incoming credentials are different from stored credentials, then this method will
	 * do a in place update on the profile object
	 * 
	 * @param creds
	 */
	public void updateProfileCredentials(SyncriBoxCredentials creds) {
		if( credentials!= null && creds!= null) {
			if( credentials.equals( creds)) {
				// Both old and new are identical, so nothing to do
				return;
			}
		}
		
		activeProfile.setServerUrl( creds.getServerUrl());
		activeProfile.setUserEmail( creds.getUid());
		activeProfile.setPassword( creds.getPwd());
	}

	private void logWatchedFiles() {
		if( watchedFiles.size()> 0) {
			LoggingFW.log( 10000, "SyncriBoxExecutor", "--------------- RUNNING QUEUE BACKUP [Start] ---------------");
			LoggingFW.log( 10000, "SyncriBoxExecutor", "Printing existing watched files. Total: "+ watchedFiles.size());
			Enumeration<Path> keys= watchedFiles.keys();
			int total= watchedFiles.size();
			int current= 1;
			while( keys.hasMoreElements()) {
				Path onePath= keys.nextElement();
				WatchedFile aWatchedFile= watchedFiles.get(onePath);
				if( LoggingFW.isDebugEnabled( "SyncriBoxExecutor")) {
					LoggingFW.log( 10000, "SyncriBoxExecutor", "Path ("+ current+ " of "+ total+ ") : ["+ onePath+ "] - "+ aWatchedFile.toString());
				}
				current++;
			}
			LoggingFW.log( 10000, "SyncriBoxExecutor", "--------------- RUNNING QUEUE BACKUP [End] ---------------");
		}
	}

}
