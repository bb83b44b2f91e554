/*
 * Stand-in for the AdMob ad request, which is not served here: no ad is fetched, so the keywords
 * are taken and dropped.
 */
package com.google.ads;

import java.util.Set;

public class AdRequest {
	public AdRequest addKeywords(Set<String> keywords) {
		return this;
	}
}
