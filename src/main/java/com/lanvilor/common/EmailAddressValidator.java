/*
 * Checks that text typed into an auto-complete field holds at least one email address with a
 * simple shape. The Rfc822 tokenizer splits the text, and each address is tested with
 * character-position rules.
 */
package com.lanvilor.common;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.widget.AutoCompleteTextView.Validator;

public class EmailAddressValidator implements Validator {

	static boolean isValidAddress(String email) {
	    int at,lastAt,firstDotAfterAt,lastDot,length;

	    length = email.length();
	    at = email.indexOf('@');
	    lastAt = email.lastIndexOf('@');
	    firstDotAfterAt = email.indexOf('.', lastAt + 1);
	    lastDot = email.lastIndexOf('.');

	    if (at <= 0 ||
	        at != lastAt || // @ sign must be the only one
	        lastAt + 1 >= firstDotAfterAt || // '.' must not be sequential with '@'
	        firstDotAfterAt > lastDot ||
	        lastDot >= length - 1) // '.' must not be the last one in the email address
	        return false;

	    return true;
	}
	
	@Override
	public CharSequence fixText(CharSequence text) {
		// Asked to repair invalid text, the validator always replaces it with an empty string.
		return "";
	}

	@Override
	public boolean isValid(CharSequence text) {
		// One well-formed address among several tokens is enough to accept the whole text.
		Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
	    for (int i = 0; i < tokens.length; i++) {
	    	String address = tokens[i].getAddress();
	        if (!TextUtils.isEmpty(address) && isValidAddress(address)) {
	        	return true;
	        }
	    }
	    return false;
	}

}
