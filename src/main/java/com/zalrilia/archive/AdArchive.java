/*
 * Keeps one process-wide cache of ad data, reached through getInstance: lists of AdInfo grouped by
 * section key, and Drawable images keyed by file name. Callers fill it with putAdList and
 * putImage, reorder the stored lists in place with the sort methods, and read them back with
 * getAdList and getImage. The sort-all and clear loops reach sections only through the keys "1" up
 * to the current section count, while sortAds touches only "3". resetInstance drops the shared
 * instance, so the next getInstance builds new, empty maps.
 */
package com.zalrilia.archive;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zalrilia.info.AdConfig;
import com.zalrilia.model.AdInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdArchive {
	public static AdArchive instance;

	private Context context;
	private HashMap<String, ArrayList<AdInfo>> adLists;
	private HashMap<String, Drawable> adImages;
	/**
	 * Written only by setLoaded and read by isLoaded, so clearAll leaves it as it was.
	 */
	private boolean loaded;

	private AdArchive(Context context) {
		this.context = context;
		initHashMaps();

		Log.i("ZalriLia", "ZalriLiaADArchive constructor - ZalriLiaADArchive is called");
	}

	/**
	 * Builds the instance on the first call only, and keeps the Context passed then. Contexts
	 * passed on later calls are ignored until resetInstance.
	 */
	public static AdArchive getInstance(Context context) {
		if (instance == null) {
			Log.i("ZalriLia", "ZalriLiaADArchive zalriLiaADArchive Null이라서 생성함.");
			instance = new AdArchive(context);
		} else {
			Log.i("ZalriLia", "ZalriLiaADArchive zalriLiaADArchive 생성하지 않음. 싱글톤!");
		}
		Log.i("ZalriLia", "ZalriLiaADArchive getInstance 호출 됨.");
		return instance;
	}

	private void initHashMaps() {
		try {
			adImages = new HashMap<String, Drawable>();
			Log.i("ZalriLia", "ZalriLiaADArchive archive_adimage 가 생성됨.");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			adLists = new HashMap<String, ArrayList<AdInfo>>();
			Log.i("ZalriLia", "ZalriLiaADArchive archive_adlist 가 생성 됨.");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("ZalriLia", "ZalriLiaADArchive initHashMap 가 호출 됨.");
	}

	/**
	 * Returns null both when nothing was stored under fileName and when a null Drawable was
	 * stored.
	 */
	public Drawable getImage(String fileName) {
		if (adImages == null) {
			Log.i("ZalriLia",
					"ZalriLiaADArchive getADImage archive_adimage가 Null이네~");
			return null;
		}

		Log.i("ZalriLia", "ZalriLiaADArchive getADImage key = " + fileName);
		return adImages.get(fileName);
	}

	public void putImage(String fileName, Drawable drawable) {
		if (adImages == null) {
			Log.i("ZalriLia",
					"ZalriLiaADArchive putADImage archive_adimage가 Null이네~");
			return;
		}

		adImages.put(fileName, drawable);

		Log.i("ZalriLia", "ZalriLiaADArchive putADImage fileName = " + fileName);
	}

	/**
	 * Stores the caller's list object itself, so later sorts and clearLists change that same list.
	 * Putting an existing section replaces its list.
	 */
	public void putAdList(String section, ArrayList<AdInfo> adList) {
		if (adLists == null) {
			Log.i("ZalriLia",
					"ZalriLiaADArchive putADInfo_section is null");
			return;
		}

		adLists.put(section, adList);
		Log.i("ZalriLia", "ZalriLiaADArchive putADInfo_section put key = "
				+ section);
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * Only section "3" is touched, and shuffle takes precedence over ascending. With ascending
	 * true the list is ordered by rising getOrder, with false by falling getOrder.
	 */
	public void sortAds(boolean ascending, boolean shuffle) {
		if (adLists == null) {
			return;
		}
		ArrayList<AdInfo> list = adLists.get("3");

		// When section "3" is missing, the call does nothing apart from the debug log.
		if (list != null) {
			if (shuffle) {
				Collections.shuffle(list);
			} else {
				if (ascending) {
					Collections.sort(list, orderAscending);
				} else {
					Collections.sort(list, orderDescending);
				}
			}
		}

		if (AdConfig.debug) {
			Log.i("ZalriLia", "ZalriLiaADArchive sort_ad_desc!!!!!");
		}
	}
	
	public boolean isLoaded() {
		return this.loaded;
	}
	
	/**
	 * Counts section keys, including those whose lists clearLists has emptied, because clearing
	 * keeps the keys.
	 */
	public int getSectionCount() {
		if (adLists == null) {
			return 0;
		} else {
			return adLists.size();
		}
	}

	/**
	 * Returns the stored list itself, or null for a section that was never put.
	 */
	public ArrayList<AdInfo> getAdList(String section) {
		if (adLists == null) {
			return null;
		}

		if (AdConfig.debug) {
			Log.i("ZalriLia", "ZalriLiaADArchive getADInfo_section" + section);
		}

		return adLists.get(section);
	}

	public void sortAllSections(boolean ascending) {
		if (adLists == null) {
			return;
		}

		// Only keys "1" through the section count are visited. Example: sections "1", "2" and "5"
		// give a count of 3, so "1" and "2" are sorted, "3" is looked up and skipped as null, and
		// "5" is never reached.
		int count = adLists.size();
		for (int i = 0; i < count; i++) {
			String section = Integer.toString(i + 1);
			ArrayList<AdInfo> list = adLists.get(section);

			if (list != null && list.size() > 0) {
				if (ascending) {
					// Collections.sort is stable, so ads with equal order keep their current
					// relative positions.
					Collections.sort(list, orderAscending);
				} else {
					Collections.sort(list, orderDescending);
				}
			}

			if (AdConfig.debug) {
				Log.i("ZalriLia", "ZalriLiaADArchive sort_ad_desc for i = "
						+ section);
			}
		}

		if (AdConfig.debug) {
			Log.i("ZalriLia", "ZalriLiaADArchive sort_ad_desc!!!!!");
		}
	}
	
	public void sortAllSectionsByEnd() {
		if (adLists == null) {
			return;
		}
		
		int count = adLists.size();
		for (int i = 0; i < count; i++) {
			String section = Integer.toString(i + 1);
			ArrayList<AdInfo> list = adLists.get(section);

			if (list != null && list.size() > 0) {
				Collections.sort(list, endDescending);
			}

			if (AdConfig.debug) {
				Log.i("ZalriLia", "ZalriLiaADArchive sort_ad_desc for i = "
						+ section);
			}
		}

		if (AdConfig.debug) {
			Log.i("ZalriLia", "ZalriLiaADArchive sort_ad_desc!!!!!");
		}
	}

	public void clearImages() {
		if (AdConfig.debug) {
			Log.i("ZalriLia",
					"ZalriLiaADArchive clearADImageArchive is called");
		}
		if (adImages != null) {
			adImages.clear();

			if (AdConfig.debug) {
				Log.i("ZalriLia",
						"ZalriLiaADArchive clearADImageArchive archive_adimage.clear");
			}
		}
	}

	public void clearLists() {
		if (AdConfig.debug) {
			Log.i("ZalriLia",
					"ZalriLiaADArchive clearADListArchive is called");
		}
		if (adLists != null) {
			int count = adLists.size();

			if (count > 0) {
				if (AdConfig.debug) {
					Log.i("ZalriLia",
							"ZalriLiaADArchive clearADListArchive archive_adlist size = "
									+ count);
				}

				for (int i = 0; i < count; i++) {
					try {
						// sections are keyed "1".."n"
						ArrayList<AdInfo> list = adLists.get(Integer.toString(i + 1));
						if (list != null) {
							// Each list is emptied in place rather than removed, so a list
							// obtained earlier from getAdList becomes empty too.
							list.clear();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (AdConfig.debug) {
					Log.i("ZalriLia", "ZalriLiaADArchive archive_adlist.get(i).clear");
				}
			}
		}

	}

	public void clearAll() {
		// Images are cleared before lists, each in its own try block, so an exception in one step
		// still lets the other run.
		try {
			if (adImages != null) {
				clearImages();
				Log.i("ZalriLia", "ZalriLiaADArchive archive_adimage 가 날라감~");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (adLists != null) {
				clearLists();
				Log.i("ZalriLia", "ZalriLiaADArchive archive_adlist 가 날라감~");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("ZalriLia", "ZalriLiaADArchive clearHashMap is called");
	}

	public void resetInstance() {
		try {
			// Clears only the static field. Callers that still hold this object keep using its
			// maps.
			instance = null;
			Log.i("ZalriLia", "ZalriLiaADArchive zalriLiaADArchive를  null 로 바꿈. = "
						+ instance);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares with relational tests rather than subtraction, so extreme int values cannot
	 * overflow. If getOrder throws, for example on a null element, that side counts as -1. A null
	 * against order 5 gives -1 < 5, so the null sorts first.
	 */
	Comparator<AdInfo> orderAscending = new Comparator<AdInfo>() {
		public int compare(AdInfo first, AdInfo second) {
			int compared = -1;
			int firstOrder = -1;
			int secondOrder = -1;
			try {
				firstOrder = first.getOrder();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				secondOrder = second.getOrder();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (firstOrder > secondOrder) {
				compared = 1;
			} else if (firstOrder == secondOrder) {
				compared = 0;
			} else {
				compared = -1;
			}

			return compared;
		}
	};
	
	/**
	 * Returns 1 when the first order is smaller, so higher orders come first. A getOrder that
	 * throws again counts as -1, which places that element after any order above -1.
	 */
	Comparator<AdInfo> orderDescending = new Comparator<AdInfo>() {
		public int compare(AdInfo first, AdInfo second) {
			int compared = -1;
			int firstOrder = -1;
			int secondOrder = -1;
			try {
				firstOrder = first.getOrder();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				secondOrder = second.getOrder();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (firstOrder < secondOrder) {
				compared = 1;
			} else if (firstOrder == secondOrder) {
				compared = 0;
			} else {
				compared = -1;
			}

			return compared;
		}
	};

	/**
	 * Places larger getEnd values first, and a getEnd that throws counts as -1. Example: ends 10
	 * and 30 return 1, putting 30 before 10.
	 */
	Comparator<AdInfo> endDescending = new Comparator<AdInfo>() {
		public int compare(AdInfo first, AdInfo second) {
			int compared = -1;
			int firstEnd = -1;
			int secondEnd = -1;
			try {
				firstEnd = first.getEnd();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				secondEnd = second.getEnd();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (firstEnd < secondEnd) {
				compared = 1;
			} else if (firstEnd == secondEnd) {
				compared = 0;
			} else {
				compared = -1;
			}

			return compared;
		}
	};

}
