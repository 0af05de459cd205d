package app.regex;

import java.io.Serializable;

/**
 * A container to store regular expression for a data. This is helpful where we want to keep data and regex in the
 * columnar format and the data points are identified by regex.
 * 
 */
public class RegexParams implements Serializable, Cloneable {

	private String regex;
	private int instanceNumber;
	private int groupNumber;

	/**
	 * Creates an empty set of parameters
	 * 
	 */
	public RegexParams() {

		// An empty regex makes extractFromRows stop at this row.
		regex = "";
		instanceNumber = -1;
		groupNumber = -1;

	}

	/**
	 * Constructor to instantiate the class
	 * 
	 * @param regexString
	 * @param instanceNumber
	 * @param groupNumber
	 */
	public RegexParams(String regexString, int instanceNumber, int groupNumber) {

		this.regex = regexString;
		this.instanceNumber = instanceNumber;
		this.groupNumber = groupNumber;

	}

	public Object clone() {

		try {

			// Shallow copy. The fields are ints and an immutable String, so the copy is
			// independent. The catch is not reached because the class implements Cloneable.
			return super.clone();

		} catch (CloneNotSupportedException ex) {
			return null;
		}

	}

	/**
	 * All three fields must match. A null regex on this side throws NullPointerException.
	 */
	public boolean equals(Object rsp) {

		if (!(rsp instanceof RegexParams))
			return false;
		boolean result = true;
		RegexParams r = (RegexParams)rsp;
		result &= this.groupNumber == r.groupNumber;
		result &= this.instanceNumber == r.instanceNumber;
		result &= this.regex.equals(r.regex);

		return result;

	}

	/**
	 * @return the groupNumber
	 */
	public int getGroupNumber() {

		return groupNumber;

	}

	/**
	 * @return the instanceNumber
	 */
	public int getInstanceNumber() {

		return instanceNumber;

	}

	/**
	 * @return the regex
	 */
	public String getRegex() {

		return regex;

	}

	public String toString() {

		return regex + ", Instance number = " + instanceNumber + ", Group number = " + groupNumber;

	}

}
