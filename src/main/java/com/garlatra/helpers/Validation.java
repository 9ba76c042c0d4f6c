package com.garlatra.helpers;

import android.util.Patterns;
import android.widget.EditText;

public class Validation {

	public static boolean isStringNullOrEmpty(String string) {
		return string == null || string.equals("");
	}

	/**
	 * True when any of the fields is missing or holds only whitespace.
	 */
	public static boolean isEditTextNullOrEmpty(EditText... editTexts) {
		for (EditText editText : editTexts) {
			if (editText == null || editText.getText().toString().trim().equals("")) {
				return true;
			}
		}
		return false;
	}

	public static boolean validateEmail(String email) {
		return !isStringNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Plain decimal numbers such as "12" or "2.5".
	 */
	public static boolean isDecimal(String number) {
		return !isStringNullOrEmpty(number) && number.matches("\\d+(\\.\\d+)?");
	}
}
