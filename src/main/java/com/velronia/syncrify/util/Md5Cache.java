package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;
import app.util.Md5Utils;
import app.util.OsDetector;

/**
 * A class to compute MD5 signatures of large files and cache them in a file, so that they need not be computed again
 */
public class Md5Cache {
	
	/**
	 * There is one cache file per folder, named with the profile extension.
	 */
	public static final String cacheFileName = ClientProfile2.profileExtension;
	
	/**
	 * This static flag is shared by every instance. When it is false, every file is hashed
	 * directly and nothing is stored.
	 */
	public static boolean useCache = true;
	
	/**
	 * When null, each cache sits beside the files it describes. Otherwise all caches go under this
	 * folder, named after the sanitized folder path.
	 */
	public static String   cacheFolder = null;
	
	/**
	 * It takes the full path, where characters disallowed in the name are replaced with substitutes and returns the
	 * modified path
	 */
	private String sanitizePath(String parent){
		// With separator "/", the path "/home/a" becomes "~home~a". Colons are replaced too.
		char [] fullPath = parent.toCharArray();
		char   separator = CommonUtils.fileSeparator.charAt(0), replaceBy='~'; 
		
		for (int i=0;i<fullPath.length;i++){
			if (fullPath[i]==separator) fullPath[i]=replaceBy;
			if (fullPath[i]==':')		fullPath[i]=replaceBy;
		}
		return new String(fullPath);
	}
	
	/**
	 * Returns the cache file for the folder of the given file. When cacheFolder is set, the cache file is placed there
	 * and its parent folders are created if needed
	 */
	private File getCacheFile(File inputFile){
		if (cacheFolder==null){
			return new File(inputFile.getParentFile(), cacheFileName);
		}else{
			String fixedPath = sanitizePath(inputFile.getParent());
			// The extension is appended straight to the sanitized path, for example "~home~a"
			// followed by cacheFileName.
			File   candidate = new File(cacheFolder, fixedPath + cacheFileName);
			if (!candidate.getParentFile().exists()) candidate.getParentFile().mkdirs();
			return candidate;
		}
	}
	
	/**
	 * @param syncFile, file from which to read
	 * @param inputFile, input file for which to read
	 * @param cacheMap, entries read from the cache file are saved here
	 * @return the cached MD5 signature of the input file, if it exists in the cache, or null if it does not.
	 */
	private String findCachedMd5(File syncFile, File inputFile, Map<String, CacheEntry> cacheMap){
		try {
			FileReader 	   fReader   = new FileReader(syncFile);
			LineNumberReader reader	 = new LineNumberReader(fReader);
			String line;
			String answer       = null;
			String inputFileName= inputFile.getName();
			long   inputFileSize= inputFile.length();
			long   inputLastModified = inputFile.lastModified();

			// Reading stops at the first matching entry, so cacheMap holds only the entries read
			// up to that point.
			while ((line=reader.readLine())!=null){
				CacheEntry cEntry   = new CacheEntry();
				// Malformed lines are skipped. A later line with the same file name replaces an
				// earlier one in cacheMap.
				if (!cEntry.parseLine(line)) continue;
				cacheMap.put(cEntry.getFileName(), cEntry);
				// A hit needs the same name, size and modification time, so any change to the file
				// makes its entry miss.
				if (cEntry.getFileName().equals(inputFileName) && 
					(cEntry.getLastModified() == inputLastModified) && 
					(cEntry.getFileSize()     == inputFileSize)){
					answer = cEntry.getMd5();
					break;
				}
			}
			reader.close();
			fReader.close();
			return answer;
		}catch (IOException e){
			LoggingFW.log(40000, this, e.getMessage());
			return null;
		}catch (Throwable te){
			LoggingFW.log(40000, this, "Unable to read MD5 cache for: " + inputFile);
			return null;
		}
	}
	
	/**
	 * Computes the MD5 signature for the given file. For large files the cache is used
	 * @param inputFile, aFile that needs to be hashed
	 * @return signature if successful, null otherwise
	 */
	public String computeMd5(File inputFile){
		if (inputFile == null) return null;
		if (!inputFile.exists()) return null;

		try {
			// Files under 10485760 bytes (10 × 1024 × 1024) are always hashed directly and never
			// cached.
			if (!useCache || (inputFile.length()<10485760L)) return Md5Utils.md5(inputFile);
			
			File	syncFile;
			Map<String, CacheEntry> cacheMap;
			String 	cachedSignature;
						  
			syncFile = getCacheFile(inputFile);

			cachedSignature = null;
			cacheMap        = new HashMap<String, CacheEntry>();
			if (syncFile.exists()){	
				cachedSignature = findCachedMd5(syncFile, inputFile, cacheMap);
			}
			// On a hit the cache file is not rewritten.
			if (cachedSignature!=null) return cachedSignature;
			
			// We come here if one of the following is true:
			// 1. The checksum file does not exist or
			// 2. An entry corresponding to our input file was not found in the checksum file
			String answer = Md5Utils.md5(inputFile);
			CacheEntry cEntry = new CacheEntry();
			
			cEntry.setFileName(inputFile.getName());
			cEntry.setFileSize(inputFile.length());
			cEntry.setLastModified(inputFile.lastModified());
			cEntry.setMd5(answer);
			cEntry.setRecordDate(System.currentTimeMillis());
			cacheMap.put(cEntry.getFileName(), cEntry);
			
			synchronized (syncFile.getAbsolutePath()) {
				// On Windows the cache is written only when the parent path contains no "?". On
				// other systems it is always written.
				if (!OsDetector.isWindows() || (inputFile.getParentFile()!=null && inputFile.getParentFile().getAbsolutePath().toLowerCase().indexOf("?")==-1)) {
					writeCache(cacheMap, syncFile, inputFile.getParentFile());
				}
			}
			return answer;
		} catch (ClientException e) {
			LoggingFW.log(40000, this, "Unable to compute MD5 signature for file: " + inputFile + ". ERROR: " + e.getMessage());
			return null;
		}
		
	}
	
	/**
	 * Writes the cacheEntries to a file named syncFile. Entries whose file in folder no longer matches are skipped
	 */
	private void writeCache(Map<String, CacheEntry> cacheMap,  File syncFile, File folder){
		try{
			Iterator<CacheEntry> metas = cacheMap.values().iterator();
			// PrintWriter truncates the file and the map is written back in full. Entries whose
			// file no longer matches its size or timestamp are dropped.
			PrintWriter writer = new PrintWriter(syncFile);
			CacheEntry cEntry;
			File       actualFile;
			while (metas.hasNext()){
				cEntry     = metas.next();

				actualFile = new File(folder, cEntry.getFileName());
				if (!actualFile.exists() || (actualFile.length()!=cEntry.getFileSize()) || (actualFile.lastModified()!=cEntry.getLastModified())){
					// The file was deleted or modified since the entry was recorded. So, don't write this line
					continue;
				}
				writer.println(cEntry.toLine());
			}
			writer.close();
		}catch (IOException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
	}
	
	/**
	 * Stores the given md5 signature, assumed to be calculated over the entire file, in the cache for future use.
	 * It does not compute the hash for you
	 * @param inputFile
	 * @param md5Signature
	 */
	public void storeMd5(File inputFile, String md5Signature){
		// This uses the same 10485760-byte threshold as computeMd5, so smaller files are never
		// stored.
		if (!useCache || (inputFile.length()<10485760L)) return;

		File	syncFile;
		Map<String, CacheEntry> cacheMap;
					  
		File folder =  inputFile.getParentFile();
		syncFile = getCacheFile(inputFile); 
		cacheMap = new HashMap<String, CacheEntry>();
		if (syncFile.exists()){	
			// The result is ignored. The call only loads existing entries into cacheMap, and an
			// entry with this file's name is replaced below.
			findCachedMd5(syncFile, inputFile, cacheMap);
		}
		
		// At this point, <cacheMap> is populated with all the data
		// Let's add the md5 value just created
			
		CacheEntry cEntry = new CacheEntry();
		cEntry.setFileName(inputFile.getName());
		cEntry.setFileSize(inputFile.length());
		cEntry.setLastModified(inputFile.lastModified());
		cEntry.setMd5(md5Signature);
		cEntry.setRecordDate(System.currentTimeMillis());
		cacheMap.put(cEntry.getFileName(), cEntry);

		synchronized (folder.getAbsolutePath()) {
			writeCache(cacheMap, syncFile,folder);
		}
	}
}
