/*
 * Holds static mutable flags, content URLs and fixed page-layout tables that divide one page
 * sequence into sections, in a v1 and a v2 layout.
 */
package com.obsavia.pocketkorea.config;

public class ContentConfig {
	
	public static boolean reloadLectureList = false;
	public static boolean storageGranted = false;
	
	public static boolean paidMode = false;
	public static boolean trialMode = false;
	
	public static String baseUrl = "http://content.example/pocketKorea/";
	public static String imageBaseUrl = "http://content.example/pocketKorea/img/";
	
	public static String v2BaseUrl = "http://content.example/pocketKorea/v2/";
	public static String v2ImageBaseUrl = "http://content.example/pocketKorea/v2/img/";

	public static String documentUrl = "http://appdev.dn.naver.com/document/example_app/APP_ID/";
	public static String documentBaseUrl = "http://appdev.dn.naver.com/document/example_app/APP_ID/";
	
	public static final int[] tabIds = new int[]{
		0x00000001, 0x00000002, 0x00000003, 0x00000004,
		};

	/*
	 * start page index of each section
	 */
	public static final int[]pageStarts = new int[]{0,5,12,18,28,36,42,47};
	/**
	 * Evaluates to 47 - 1 = 46, the page just before the final start entry, so pages run from 0 to
	 * 46.
	 */
	public static final int lastPageIndex = pageStarts[7]-1;

	/**
	 * Each row lists a section's pages after its start page. Section 1 starts at 5, so its row
	 * runs from 6 to 11, stopping just before the next start at 12.
	 */
	public static final int[][]pageGroups = new int[][]{
			{1,2,3,4},
			{6,7,8,9,10,11},
			{13,14,15,16,17},
			{19,20,21,22,23,24,25,26,27},
			{29,30,31,32,33,34,35},
			{37,38,39,40,41},
			{43,44,45,46}
	};
	public static final int []specialPages = new int[]{ 4, 19 };
	
	/*
	 * start page index of each section in the v2 layout
	 */
	public static final int[] pageStartsV2 = new int[]{0,5,12,18,27,36,42,47};
	/**
	 * This is index 7, the final entry, so lastPageIndexV2 is also 47 - 1 = 46.
	 */
	public static final int pageStartsLastIndex = pageStartsV2.length - 1;
	public static final int lastPageIndexV2 = pageStartsV2[pageStartsLastIndex]-1;

	/**
	 * Follows the same rule as pageGroups, measured against pageStartsV2. The section starting at
	 * 27 lists 28 through 35, where v1 splits those pages at 28 instead.
	 */
	public static final int[][]pageGroupsV2 = new int[][]{
			{1,2,3,4},
			{6,7,8,9,10,11},
			{13,14,15,16,17},
			{19,20,21,22,23,24,25,26},
			{28,29,30,31,32,33,34,35},
			{37,38,39,40,41},
			{43,44,45,46}
	};

}
