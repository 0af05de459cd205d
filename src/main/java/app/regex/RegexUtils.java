package app.regex;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.util.ErrorTracker;

public class RegexUtils {

	/**
	 * Returns the first match found. The match is searched by applying the logic of the traditional grep utility. See
	 * 'search' method for more details
	 * 
	 * @param input
	 *        The input text on which to apply the regex
	 * @param regex
	 * @return String The first matching string or an empty string is returned of nothing matches
	 */
	public static String extract(String input, String regex) {

		// Every track call is paired with a release using the key it returned.
		String key = ErrorTracker.getInstance().track("Regex Extract - " + regex, false);
		String answer = extractInstance(input, regex, 1);
		ErrorTracker.getInstance().release(key);
		return answer;

	}

	/**
	 * Returns the xth instance of a match found. The match is searched by applying the logic of the traditional grep
	 * utility. See 'search' method for more details
	 * 
	 * @param input
	 *        The input text on which to apply the regex
	 * @param regex
	 * @param instanceNumber
	 * @return The matching string else an empty string if the regex fails
	 */
	public static String extractInstance(String input, String regex, int instanceNumber) {

		try {

			// Extraction is always case-insensitive.
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(input);

			// For instanceNumber 3 the counter becomes 2, and find runs three times. Values of 1
			// or less still run find once and take the first match.
			instanceNumber--; // Make it zero based counting
			do {
				if (!matcher.find() ) {// No more matches found
					return "";
				}
			} while (instanceNumber-- > 0);

			// Got the matching string
			return input.substring(matcher.start(), matcher.end());

		} catch (PatternSyntaxException pse) {

			// Display if the user is interested
			if (System.getProperty("display.stack.trace.4.incorrect.regex", "false").equals("true")) {
				LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression while EXTRACTing",
						pse);
			} else {
				LoggingFW
						.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression while EXTRACTing");
			}

			return "";

		}

	} // End extractInstance method

	/**
	 * Returns the given group of the given instance of a match. See 'extractFromRows' method for more details
	 * 
	 * @param input
	 *        The input text on which to apply the regex
	 * @param regex
	 * @param instanceNumber
	 * @param group
	 * @return String The matching string or an empty string is returned of nothing matches
	 */
	public static String extractGroup(String input, String regex, int instanceNumber, int group) {

		// The position is collected but not returned; only the extracted text is.
		MatchPosition matchedPosition = new MatchPosition();
		RegexParams[] regexParams = new RegexParams[1];
		regexParams[0] = new RegexParams(regex, instanceNumber, group);
		return extractFromRows(input, regexParams, matchedPosition);

	}

	/**
	 * Extract the values from the given text by applying the regular expressions one after another.
	 * 
	 * @param inputText
	 * @param regexParams[] Multiple regular expression with its instance and group number
	 * @param matchedPosition Receives the position of the last match
	 * @return String extracted text
	 */
	public static String extractFromRows(String inputText, RegexParams[] regexParams, MatchPosition matchedPosition) {

		// Stays -1 when the first row has no regex, and the result is then "".
		int lastRowNumber = -1;
		List<RegexMatch> matchedInstances = new ArrayList<RegexMatch>();
		int totalRows = regexParams.length;
		if (totalRows == 0 )
			return ""; // If there are no rows of data for differrent rows/regex, we are done

		// Cascading: each row's regex runs on the text chosen by the previous row, so row 1 can
		// select a block and row 2 can select a group within it.
		for (int i = 0; i < totalRows; i++) {

			String searchFor = regexParams[i].getRegex(); // Get regular expression string

			// Stop at the first row without a regular expression
			if (searchFor== null || searchFor.length() == 0)
				break;

			// To do cascading search. found instance become input to another regex
			lastRowNumber = i;

			matchedInstances.clear();
			// findAll returns -1 for an invalid regex; both -1 and 0 end the search with "".
			int totalInstances = findAll(inputText, searchFor, matchedInstances);
			if (totalInstances <= 0)
				return ""; // We did not find any match for this so cannot continue further

			// Expect at at least one regular match
			int requiredInstance = regexParams[i].getInstanceNumber();
			int requiredGroup = regexParams[i].getGroupNumber();
			// Asking for the 5th of 3 matches gives the 3rd. requiredInstance must be at least 1,
			// or the index below becomes negative.
			if (totalInstances >= requiredInstance) {// The instance will never be larger than the found instances
				totalInstances = requiredInstance;
			}

			RegexMatch sResult = matchedInstances.get(totalInstances - 1);

			// Get the match expression
			if (sResult.getGroupCount() == 0) {// If no groups found then get the matched group
				inputText = sResult.getMatchedText();
			} else if (sResult.getGroupCount() < requiredGroup) {// If group not find
				inputText = sResult.getGroup(sResult.getGroupCount() - 1);
			} else {
				inputText = sResult.getGroup(requiredGroup - 1);
			}

			// Extracting matched position
			matchedPosition.setStart(sResult.getStart());
			matchedPosition.setEnd(sResult.getEnd());
		}

		if (lastRowNumber != -1)
			return inputText;

		return "";

	} // End extractFromRows

	/**
	 * Compares using regular expression. Comparison is done by good old grep utility concept where if the regex found
	 * inside the text, its qualfies. It does not necessarily means the entire row to be matched to qualify. Remember if
	 * the regex is test = regex will find the text anywhere inside the big text
	 * 
	 * @param input
	 *        The input text on which to apply the regex
	 * @param regex
	 * @return If Match found true else false
	 */
	public static boolean search(String input, String regex) {

		return searchWithCase(input, regex, false);

	}

	/**
	 * Compares using regular expression. Comparison is done by good old grep utility concept where if the regex found
	 * inside the text, its qualfies. It does not necessarily means the entire row to be matched to qualify. Remember if
	 * the regex is test = regex will find the text anywhere inside the big text
	 * 
	 * @param inputText
	 *        The input text on which to apply the regex
	 * @param regex
	 * @param caseSensitive
	 * @return boolean true or false depending on of the string was found
	 */
	public static boolean searchWithCase(String inputText, String regex, boolean caseSensitive) {

		String key = ErrorTracker.getInstance().track("Regex.Search(2) - " + regex, false);

		try {
			Pattern pattern;
			if (caseSensitive) {
				// Flag 0 leaves matching case-sensitive.
				pattern = Pattern.compile(regex, 0);
			} else {
				pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			}

			Matcher matcher = pattern.matcher(inputText);
			// find accepts a match anywhere in the text; the whole text need not match.
			return matcher.find();
		} catch (PatternSyntaxException pse) {

			// Display if the user is interested
			if (System.getProperty("display.stack.trace.4.incorrect.regex", "false").equals("true")) {
				LoggingFW
						.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression while SEARCH2ing", pse);
			} else {
				LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression while SEARCH2ing");
			}

			// WRONG EXPRESSION WILL NOT MATCH ANYTHING
			return false;
		} finally {
			ErrorTracker.getInstance().release(key);
		}
	}

	/**
	 * Search for all the text which matches the given regex
	 * 
	 * @param inputText
	 * @param regex
	 * @param results Collection of matching regular expression's results - each regex match could give multiple matching
	 *        groups
	 * @return Total matches found
	 */
	public static int findAll(String inputText, String regex, List<RegexMatch> results) {

		return findAllMatches(inputText, regex, results, false);

	}

	/**
	 * Search for all the text which matches the given regex
	 * 
	 * @param inputText
	 * @param regex
	 * @param results A List to hold all the matched results. The ArrayList must already be initialized
	 * @param spanMultipleLines true if multi line is to be parsed else false FYI for each match there will be a RegexMatch
	 *        object in the resulting ArrayList. For one match there could be multiple matching Group objects
	 * @return int - total matches found, -1 incorrect Regex
	 */
	public static int findAllMatches(String inputText, String regex, List<RegexMatch> results, boolean spanMultipleLines) {

		int resultCount = 0;
		// A null list returns -1, the same value as an invalid regex.
		if (results == null) {
			LoggingFW.log(40000, "com.velronia.commons.util.regex.MatchingEngine", "The results arrayList is null. Cannot continue");
			return -1;
		}

		String key = ErrorTracker.getInstance().track("Regex.Search(3) - " + regex, false);

		try {
			int flags = Pattern.CASE_INSENSITIVE;
			if (spanMultipleLines) {
				// DOTALL lets . match line terminators. Matching is case-insensitive in either
				// mode.
				flags |= Pattern.DOTALL;
			}
			Pattern pattern = Pattern.compile(regex, flags);
			Matcher matcher = pattern.matcher(inputText);

			// Results are appended and the list is not cleared here, so callers that reuse a list
			// must clear it, as extractFromRows does.
			while (matcher.find()) {
				// We have a match, store information
				RegexMatch sResult = new RegexMatch(matcher.start(), matcher.end(), inputText.substring(matcher.start(), matcher.end()));

				// Determine the matching groups, if any
				String oneMatch;
				// Group 0 is skipped because the whole match is already stored as the matched
				// text.
				for (int i = 1; i <= matcher.groupCount(); i++) {
					oneMatch = matcher.group(i);
					sResult.addGroup(oneMatch);
				}

				// Store the result
				results.add(sResult);
				resultCount++;
			}
			return resultCount;

		} catch (PatternSyntaxException pse) {

			// Display if the user is interested
			if (System.getProperty("display.stack.trace.4.incorrect.regex", "false").equals("true")) {
				LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression while SEARCHing", pse);
			} else {
				LoggingFW.log(30000, "com.velronia.commons.util.regex.MatchingEngine", "'" + regex + "' is not a valid regular expression while SEARCHing");
			}

			// WRONG EXPRESSION WILL NOT MATCH ANYTHING
			return -1;

		} finally {
			ErrorTracker.getInstance().release(key);
		}

	}

}
