package com.lorlador;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * the packages that were opened after their points were given
 */
final class OfferTracker {

	static final Set<String> openedPackages = new LinkedHashSet<String>();

	static synchronized void recordOpened(String packageName) {
		openedPackages.add(packageName);
	}
}
