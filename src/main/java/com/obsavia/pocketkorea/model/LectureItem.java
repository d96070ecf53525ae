/*
 * Holds one lecture list entry in public fields. It implements Serializable, so it can be put in
 * an Intent or Bundle as an extra.
 */
package com.obsavia.pocketkorea.model;

import java.io.Serializable;

public class LectureItem implements Serializable {
        public int plistId;
        public int plistType;
        public String plistText;
        public String plistText2;
        public int plistSubSpread;
        public int plistIsStudying;
        public String plistImgUrl;
        public int plistLectureId;
        public int plistAviUrl;
        public int plistStatus;

        /**
         * The labels differ from the field names, so log output shows, for example, plistId as
         * mPlist_ID and plistImgUrl as mPlist_Img_URL. String fields are quoted, so a null shows
         * as 'null'.
         */
        @Override
        public String toString() {
            return "LectureItem{" +
                    "mPlist_ID=" + plistId +
                    ", mPlist_Type=" + plistType +
                    ", mPlist_Text='" + plistText + '\'' +
                    ", mPlist_Text2='" + plistText2 + '\'' +
                    ", mPlist_SubSpread=" + plistSubSpread +
                    ", mPlist_IsStudying=" + plistIsStudying +
                    ", mPlist_Img_URL='" + plistImgUrl + '\'' +
                    ", mPlist_Lecture_ID=" + plistLectureId +
                    ", mPlist_Avi_URL=" + plistAviUrl +
                    ", mPlist_Status=" + plistStatus +
                    '}';
        }
    }
