package app.regex;

import java.util.ArrayList;
import java.util.List;

/**
 * A container object to hold the data collected for each matching regular expression. For example consider a regex
 * like: <B>(.*)&nbsp;(.*)</B> And it is being applied to the following text: <B>India's capital Delhi is beautiful</B>
 * Then the results are as follows: Position of Start, end and the mached String, i.e. start = 0 end = 40 String =
 * <B>India's capital Delhi is beautiful</B> Group = India's capital Group = Delhi is beautiful
 * 
 */
public class RegexMatch {

	/**
	 * Offsets come from Matcher.start and Matcher.end within the text this regex was applied to.
	 * end is exclusive.
	 */
	private int start;
	private int end;
	private String matchedText;

	/**
	 * Regex group 1 is stored at index 0. A group that took no part in the match is stored as
	 * null, as Matcher.group returns.
	 */
	private List<String> groups;

	/**
	 * A container object for each ath result. There can group(s) for each match. For example consider a regex like:
	 * <B>(.*)&nbsp;(.*)</B> And it is being applied to the following text: <B>India's capital Delhi is beautiful</B>
	 * Then the results are as follows: Position of Start, end and the mached String, i.e. start = 0 end = 40 String =
	 * <B>India's capital Delhi is beautiful</B> Group = India's capital Group = Delhi is beautiful
	 * 
	 * @param start
	 *        The position where the matching begins
	 * @param end
	 *        The position where the matching ends
	 * @param resultString
	 *        The matched text in the bigger text
	 */
	public RegexMatch(int start, int end, String resultString) {

		this.start = start;
		this.end = end;
		this.matchedText = resultString;
		groups = new ArrayList<String>(5);

	}

	/**
	 * Adds a matching string with the regular expression. One regex results can be result in matching a single string
	 * inside the big text. Nested regular expressions, i.e. with groups can result in many matching groups
	 * 
	 * @param groupText
	 *        The matching string
	 * @return The number of the group in this regex
	 */
	public int addGroup(String groupText) {

		groups.add(groupText);
		// Returns the 1-based number of the group just added; the third call returns 3.
		return groups.size();

	}

	/**
	 * Returns the matching Group with the given index, or an empty string if there is no such group
	 * 
	 * @param iGroupNumber
	 *        starts with 0
	 * @return String
	 */
	public String getGroup(int iGroupNumber) {

		// Zero-based. Too large an index gives "", but a negative index reaches List.get and
		// throws IndexOutOfBoundsException.
		if (iGroupNumber >= groups.size())
			return "";
		return groups.get(iGroupNumber);

	}

	/**
	 * Returns the total number of stored groups
	 * 
	 * @return
	 */
	public int getGroupCount() {

		return groups.size();

	}

	/**
	 * Returns the end position where the match text has finished
	 * 
	 * @return
	 */
	public int getEnd() {

		return end;

	}

	/**
	 * Returns the string that matched in the bigger text
	 * 
	 * @return
	 */
	public String getMatchedText() {

		return matchedText;

	}

	/**
	 * Returns the start position of the big matching text
	 * 
	 * @return
	 */
	public int getStart() {

		return start;

	}

	/**
	 * Returns a visual representation of the group
	 */
	public String toString() {

		StringBuffer output = new StringBuffer();

		output.append("Start = ");
		output.append(start);
		output.append(", End = ");
		output.append(end);
		output.append(", String = ");
		output.append(matchedText);

		return output.toString();

	}

} // End class RegexMatch
