/*
 * Holds the build number that Common.getVersionInformation appends to the version text.
 */
package com.dravelor.bbq;

public class Build {
	public static final int BUILD_NUMBER = 9;
}
