/*
 * String helpers for display: masking non-printable characters, splitting text into fixed-width
 * lines, and zero-padded hexadecimal.
 */
package it.etna.common;

public class StringUtil {
	
	public static String printable(String string) {
		
		if (string == null)
			return null;
		
		// \p{Print} covers printable ASCII only, so each run of tabs, control characters or
		// non-ASCII letters becomes one asterisk; for example, "a\t\nb" gives "a*b".
		return string.replaceAll("[^\\p{Print}]+", "*");
		
	}
	
	public static String wrap(String stringa, int len, String lineterminator) {
		
		if (stringa == null)
			return null;
		
		String result = "";
		// Each chunk of len characters is followed by the terminator, the last one too; "abcdefg"
		// with len 3 and "\n" gives "abc\ndef\ng\n", and an empty string gives "".
		for (int i = 0; i < stringa.length(); i+=len)
			result += stringa.substring(i, Math.min(i+len, stringa.length())) + lineterminator;
		return result;
	
	}
	
	public static String formatHex(long num, int length) {
		
		// Negative numbers appear in two's complement; -1 gives sixteen f digits.
		String hex = Long.toHexString(num);
		int p = length-hex.length();
		// Pads only: formatHex(255, 4) gives "00ff", and a value already longer than length is
		// returned unshortened.
		if (p > 0) {

			for (int i=0; i<p; i++)
				hex = "0"+hex;
			
		}
		return hex;
		
	}
	
}
