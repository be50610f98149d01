/*
 * Static helpers that percent-decode text, test for empty values, format byte counts with a unit
 * and delete every occurrence of a substring. Each method is independent and keeps no state; only
 * the decoder uses the two private hex-digit helpers, and only the size formatter uses the unit
 * table and divisor.
 */
package com.lanvilor.common;

public final class CommonFunctions {

    private static final String[] SYMBOLS = new String[] {
            "b", "Kb", "Mb", "Gb"
    };

    private static final int KB_VALUE = 1024;

    /**
     * Replaces each "%" followed by two hex digits with the single char of that code (0–255), so
     * "%41b" gives "Ab". A "%" without two hex digits after it is copied as it is, and "+" is not
     * changed. The input must not be null.
     */
    public static String URLdecode(String s) {
        StringBuffer sbuf = new StringBuffer();
        int l = s.length();
        int ch;
        for (int i = 0; i < l; i++) {
            switch (ch = s.charAt(i)) {
                case '%':
                    if ((i + 2) < l) {
                        char c1 = s.charAt(i + 1);
                        char c2 = s.charAt(i + 2);
                        if (isHexit(c1) && isHexit(c2)) {
                            ch = hexit(c1) * 16 + hexit(c2);
                            i += 2;
                        }
                    }
                    break;
            }
            sbuf.append((char)ch);
        }
        return sbuf.toString();
    }

	
	public static boolean isEmptyString(String str) {
        // Treats null, "" and the texts "string{}" and "anytype{}" in any letter case as empty.
        if (str == null || str.equals("") || str.toLowerCase().equals("string{}") 
        		|| str.toLowerCase().equals("anytype{}")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns 0 for a non-hex char, so callers check isHexit first to tell a real 0 from bad
	 * input.
	 */
	private static int hexit(char c) {
		int result = 0;
	    if (c >= '0' && c <= '9') { 
	    	result = c - '0';
	    } else if (c >= 'a' && c <= 'f') { 
	    	result = 10 + (c - 'a');
	    } else if (c >= 'A' && c <= 'F') { 
	    	result = 10 + (c - 'A');
	    } else {
	    	result = 0;
	    }
	    return result;
	}

    private static boolean isHexit(char c) {
        boolean result = true;
        String legalChars = "0123456789abcdefABCDEF";
        if (legalChars.indexOf(c) == -1) {
            result = false;
        }
        return result;
    }
	
	/**
	 * Divides by 1024 until the whole part has fewer than four digits or the largest unit is
	 * reached. A whole part of one digit gets one truncated decimal: 1536 gives "1536" at divisor
	 * 1, then "1" at divisor 1024, which becomes 15.0 / 10 = "1.5 Kb"; 500 stays "500 b"; 5 gives
	 * "5.0 b".
	 */
	public static String getSizeAsString(long size) {
		
        String strDivRes = "";
        int index = 0;
        long divValue = 1;
        while (true) {

            strDivRes = String.valueOf((int) ((double) size / divValue));
            if (strDivRes.length() < 2) {
                double dValue = 10.0 * size / divValue;
                int roundedValue = (int) dValue;
                dValue = (double) roundedValue / 10;
                strDivRes = String.valueOf(dValue);
                break;
            }

            // stay on the current unit while the value has fewer than 4 digits or no larger unit exists
            if (strDivRes.length() < 4 || index >= SYMBOLS.length - 1) {
                break;
            }

            divValue *= KB_VALUE;
            ++index;
        }

        return strDivRes + " " + SYMBOLS[index];

	}
	
	public static String removeString(String str, String toRemove) {
		
		// Neither str nor toRemove may be null.
		String resultStr = new String(str);
		int index;
				
		// Searches again from the start after each cut, so a match formed by joining the remaining
		// parts is also removed. An empty text matches everywhere and removes nothing.
		while (toRemove.length() > 0 && resultStr.indexOf(toRemove) > -1) {
			index = resultStr.indexOf(toRemove);
			resultStr = (resultStr.substring(0, Math.max(0, index)) 
					+ resultStr.substring(Math.min(index + toRemove.length(), 
					resultStr.length())));
		}
		
		return resultStr;
	}
	
}
