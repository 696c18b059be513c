// Stand-in for Google's licensing library (com.google.android.vending.licensing.PreferenceObfuscator),
// which no registry serves. The licence stand-in holds no licence data: nothing is stored, every read gives the default.
package com.google.android.vending.licensing;

public class PreferenceObfuscator {

	PreferenceObfuscator() {
	}

	public String getString(String key, String defValue) {
		return defValue;
	}
}
