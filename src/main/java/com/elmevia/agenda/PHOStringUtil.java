package com.elmevia.agenda;

/**
 * This class performs string operations.
 */
public class PHOStringUtil {

	/**
	 * This function gives us the ultimate index of the given character in the
	 * given string up until the given last index of the character.
	 * @param string is the string to check.
	 * @param c is the character to look for.
	 * @param lastIndex is the last index to check.
	 * @return the ultimate index of the given character in the given string.
	 */
	public static int lastIndexOf(String string, char c, int lastIndex) {
		// Scans downward from lastIndex inclusive. lastIndex must be below string.length(), and a
		// negative value returns -1 at once.
		for(int i = lastIndex; i >= 0; i--) {
			if(string.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}
}
