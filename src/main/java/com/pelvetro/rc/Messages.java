/*
 * Supplies the default English text table for the com.pelvetro.rc.Messages bundle family, which RC
 * loads through ResourceBundle.getBundle and then reads by key.
 */
package com.pelvetro.rc;

import java.util.ListResourceBundle;

/**
	Messages resource, default (English) resources
*/
public class Messages extends ListResourceBundle
{
	/**
	 * Each row pairs a lookup key with a MessageFormat pattern whose {0}, {1} and {2} slots are
	 * filled by RC.s when it is called with arguments.
	 */
	static final Object[][] contents =
	{
		{"L_ABOUT_TITLE", "About {0}"},
		{"L_ABOUT_COPYRIGHT", "Copyright (c) 1996-{0} Sample Software Inc."},
		{"L_ABOUT_ALLRIGHTS", "All rights reserved."},
		{"L_ABOUT_STATUS", "Java {0} ({1}) {2}k used"},
		{"L_KEY_TITLE", "{0} License Key"},
		{"L_KEY_LICENSEKEY", "License Key:"},
		{"L_KEY_INVALIDKEY", "Invalid License Key Syntax. Please try again."},
		{"L_KEY_OLDVERSION", "The key you entered is for an old version of this product."},
		{"L_KEY_TRIALEXPIRED", "Trial license key expired at {0}"},
		{"L_KEY_VALIDATING", "Validating License Key..."},
		{"L_KEY_TIP", "Type or paste your License Key and press Enter"},
		{"L_LM_INETUP", "Please make sure this program can access the Internet and try again"},
		{"L_LM_HARD", "Invalid License Key"},
		{"L_LM_SOFT", "License Key not accepted (activated too many times)"},
		{"L_LM_EXPIRED", "License Key Expired"},
	};
	/**
	 * ListResourceBundle builds its key lookup from this array, and every instance is handed the
	 * same static table.
	 */
	protected Object[][] getContents() { return contents; }
	public static void main(String[] args) {}
}
