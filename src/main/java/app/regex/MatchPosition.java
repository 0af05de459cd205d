package app.regex;

/**
 * Stores the position where the match occurs. Mainly it helps in nested regular expression match
 * 
 */
public class MatchPosition {

	/**
	 * -1 means not yet set. extractFromRows overwrites both values with the match from its last
	 * applied row.
	 */
	private int	start =-1, end =-1;

	/**
	 * Stores the end position
	 * 
	 * @param endposition
	 */
	public void setEnd(int endposition){
		this.end = endposition;
	}

	/**
	 * Stores the start position
	 * 
	 * @param startPosition
	 */
	public void setStart(int startPosition){
		this.start = startPosition;
	}

	/**
	 * Returns a debugging output
	 * 
	 * @return debug information
	 */
	public String toString(){

		StringBuffer output = new StringBuffer("Start: ");
		output.append(start);
		output.append(", End: ");
		output.append(end);

		return output.toString();

	}

} // End MatchPosition class
