/*
 * Stand-in for the AdMob ad request, which is not served here: it only holds the keywords.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	private final Set<String> mKeywords = new HashSet<String>();

	public AdRequest addKeywords(Set<String> keywords) {
		mKeywords.addAll(keywords);
		return this;
	}
}
