/*
 * Checks a resident ID number: the 15-digit form needs only a real birth date, while the 18-digit
 * form also needs a matching check character.
 */
package com.talnero.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 居民身份证号码校验: 15位与18位号码的出生日期, 18位号码的校验码
 */
public class IdCardValidator {
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";

	public boolean isValidatedAllIdcard(String idcard) {
		if (idcard == null)
			return false;
		// Upper-casing lets a trailing lowercase x pass.
		idcard = idcard.toUpperCase();
		if (idcard.matches("\\d{15}")) {
			// Digits 6 to 11 are read as yyMMdd in the 1900s.
			return isValidDate("19" + idcard.substring(6, 12));
		}
		if (!idcard.matches("\\d{17}[\\dX]") || !isValidDate(idcard.substring(6, 14))) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idcard.charAt(i) - '0') * WEIGHTS[i];
		}
		// The weighted sum of the first 17 digits, taken mod 11, indexes CHECK_CODES, so a
		// remainder of 2 requires a final X.
		return CHECK_CODES.charAt(sum % 11) == idcard.charAt(17);
	}

	private boolean isValidDate(String yyyyMMdd) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects dates such as 30 February; the date must also lie in the
		// past and not before 1900.
		f.setLenient(false);
		try {
			Date d = f.parse(yyyyMMdd);
			return d.getTime() < System.currentTimeMillis() && yyyyMMdd.compareTo("1900") > 0;
		} catch (ParseException e) {
			return false;
		}
	}
}
