/*
 * Plain holder with public fields and no logic; callers fill and read the fields directly, and id
 * and category start at 0.
 */
package com.obsavia.pocketkorea.model;

/**
 * One KoreaHistory row: a left link, the centre text and a right link. A side without a title is
 * null.
 */
public class HistoryEntry {
    public int id;
    public int category;
    public String leftTitle;
    public String leftUrl;
    public String centerText;
    public String rightTitle;
    public String rightUrl;
}
