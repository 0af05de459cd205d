package app.file;

import app.util.CommonUtils;

/*
 * Replaces the separator of the other platform with this platform's file separator.
 */
public class PathUtils{

	public static String normalizeSeparator(String fileNm){
		char myFileSep = CommonUtils.fileSeparator.charAt(0);
		char wrongSeparator;
		if (myFileSep == '/'){
			wrongSeparator = '\\'; 
		} else if (myFileSep == '\\'){
			wrongSeparator = '/'; 
		} else {
			// With any other separator the name is returned unchanged.
			return fileNm;
		}
		return fileNm.replace(wrongSeparator, myFileSep);
	}
}
