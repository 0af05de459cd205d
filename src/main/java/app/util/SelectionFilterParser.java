package app.util;

/**
 * Parses a selection filter made of tokens separated by '|' into a regex-based
 * ExtensionFileFilter.
 * <li>"ex:h" excludes hidden elements
 * <li>"ex:r" excludes read-only elements
 * <li>a token starting with '^' is a rejected wildcard
 * <li>any other token is an accepted wildcard
 * <br>When no accepted wildcard is given, '*' is accepted.
 * <br>Tokens ending with '/' (or '\') denote folders.
 *
 */


public class SelectionFilterParser {

	//**************************************************************************
	//* Constants
	//**************************************************************************
	
	transient private final static String FILE_OR_FOLDER_TAG = "\\$";
	
	/**
	 * Tells applyFilterType where to add word boundaries: before, after, or both.
	 */
	private enum FilterType {
		starting, 
		ending,
		both
	}

	//**************************************************************************
	//* Methods
	//**************************************************************************
	
	/** 
	 * Parses the filter for files and folders.
	 * @param selectionFilter
	 * @return
	 */
	public ExtensionFileFilter parse(final String selectionFilter) {
		// Type 3 keeps both file and folder tokens and accepts all directories.
		return parse(selectionFilter, 3);
	}
	
	/**
	 * Parses a string filter (e.g. *.xml) and transforms it into a Regex filter.
	 */
	public ExtensionFileFilter parse(final String selectionFilter, final int type) {
		// Separators are normalized first so that a trailing '\' counts as '/'. Type 1 drops
		// folder tokens, type 2 keeps only folder tokens (also dropping ex:h and ex:r), and any
		// other type keeps all tokens. Example: "*.xml|docs\|^tmp" gives "*.xml|^tmp" for type 1
		// and "docs\b" for type 2.
		String filter = normalizeSeparators(selectionFilter);
		if (type == 1) {
			filter = removeEndingTokens(filter);
		} else if (type == 2) {
			filter = pickEndingTokens(filter);
		}
	
		ExtensionFileFilter answer = new ExtensionFileFilter();
		answer.setRegex(true);
		answer.setFileType(type);
		if (type == 3 || type == 1) {
			answer.setAcceptAllDirectories(true);
		}
		DelimitedTokens tokens = new DelimitedTokens(filter, "|");
		int totalIncludeFilterCount = 0;
		for (int i=0; i<tokens.countTokens(); i++) {
			String oneToken = tokens.getToken(i).trim();
			if (oneToken.equalsIgnoreCase("ex:h")) {
				answer.setExcludeHidden(true);
			} else if (oneToken.equalsIgnoreCase("ex:r")) {
				answer.setExcludeReadonly(true);
			} else if (oneToken.startsWith("^")) {
				// Only rejected wildcards get a leading word boundary. Accepted ones go to
				// wildcardToRegex unchanged.
				oneToken = oneToken.substring(1);
				oneToken = applyFilterType(oneToken, FilterType.starting);
				oneToken = answer.wildcardToRegex(oneToken);
				answer.addRejectedExtension(oneToken);
			} else {
				oneToken = answer.wildcardToRegex(oneToken);
				answer.addAcceptedExtension(oneToken);
				totalIncludeFilterCount++;
			}
		}
		// A filter made only of exclusions, or a type 2 filter with no folder tokens, still
		// accepts everything else through '*'.
		if (totalIncludeFilterCount == 0) {		// If all filters were excluded ones, then add wildcard... 
			answer.addAcceptedExtension( answer.wildcardToRegex("*") );
		}
		return answer;
	}
	
	/**
	 * Prepends a word boundary (\b) for starting filters unless the string starts
	 * with *, ., ~ or the file-or-folder tag, and appends one for ending filters
	 * unless the string ends with *.
	 */
	private String applyFilterType(String original, FilterType fType) {
		// Examples: as a starting filter, "tmp" gives "\btmp" and "*.bak" is unchanged. As an
		// ending filter, "docs" gives "docs\b" and "docs*" is unchanged.
		if (original == null) return null;
		if ((fType == FilterType.starting || fType == FilterType.both)) {
			if ( !original.startsWith("*") && !original.startsWith(".") && !original.startsWith("~") && 
					!original.startsWith( FILE_OR_FOLDER_TAG ) ) { 
				original = "\\b" + original;
			}
		}
		if ((fType == FilterType.ending || fType == FilterType.both)) {
			if (!original.endsWith("*")) {
				original = original + "\\b";
			}
		}
		return original;
	}
	
	/** 
	 * Replaces a trailing '\' of each token with a '/'.
	 */
	private String normalizeSeparators(String original) {
		// Tokens are trimmed and rejoined with '|', so "a.txt | b\" becomes "a.txt|b/".
		DelimitedTokens tokens = new DelimitedTokens(original, "|");
		StringBuffer answer = new StringBuffer();
		for (int i=0; i<tokens.countTokens(); i++) {
			String oneToken = tokens.getToken(i).trim();
			if (oneToken.endsWith("\\")) {
				answer.append(oneToken.substring(0, oneToken.length()-1)).append('/');
			} else {
				answer.append(oneToken);
			}
			if (i < tokens.countTokens()-1) {
				answer.append("|");
			}
		}
		return answer.toString();
	}
	
	/** 
	 * Keeps only the tokens that end with a slash, removing the slash and
	 * anchoring the end of each token.
	 */
	private String pickEndingTokens(String selectionFilter) {
		// Null yields "". The trailing '/' is removed before the end boundary is added.
		if (selectionFilter == null) return "";
		StringBuffer answer = new StringBuffer(selectionFilter.length());
		DelimitedTokens tokens = new DelimitedTokens(selectionFilter, "|");
		for (int i=0; i<tokens.countTokens(); i++) {
			String oneValue = tokens.getToken(i).trim();
			if (oneValue.endsWith("/")) {
				if (answer.length() > 0){
					answer.append("|");
				}
				String candidate = oneValue.substring(0, oneValue.length()-1);
				candidate = applyFilterType(candidate, FilterType.ending);
				answer.append(candidate);
			}
		}
		return answer.toString();
	}
	
	/** 
	 * Keeps only the tokens that do not end with a slash.
	 */
	private String removeEndingTokens(String selectionFilter) {
		// Null yields "".
		if (selectionFilter == null) return "";
		StringBuffer answer = new StringBuffer(selectionFilter.length());
		DelimitedTokens tokens = new DelimitedTokens(selectionFilter, "|");
		for (int i=0; i<tokens.countTokens(); i++) {
			String oneValue = tokens.getToken(i).trim();
			if (!oneValue.endsWith("/")){
				if (answer.length() > 0){
					answer.append("|");
				}
				answer.append(oneValue);
			}
		}
		return answer.toString();
	}
	
}
