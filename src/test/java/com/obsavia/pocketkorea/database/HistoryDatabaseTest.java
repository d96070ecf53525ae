package com.obsavia.pocketkorea.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.obsavia.pocketkorea.AppTest;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.model.LectureItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.obsavia.pocketkorea.StubRunner;

import java.io.File;

/** The bundled lecture database as the app opens it, and its replacement by a new bundled version. */
@RunWith(StubRunner.class)
public class HistoryDatabaseTest {

    @Test
    public void studyListsHaveTheirHeadersExactlyAtTheSectionStarts() {
        Context app = AppTest.freshApp();
        HistoryDatabase db = new HistoryDatabase(app);
        SparseArray<LectureItem> v2 = db.getStudyList(2);
        SparseArray<LectureItem> v1 = db.getStudyList(1);
        db.close();
        assertEquals(ContentConfig.lastPageIndexV2 + 1, v2.size());
        for (int i = 0; i < v2.size(); i++) {
            boolean header = java.util.Arrays.binarySearch(ContentConfig.pageStartsV2, i) >= 0;
            assertEquals("v2 row " + i, header ? 1 : 2, v2.get(i).plistType);
            header = java.util.Arrays.binarySearch(ContentConfig.pageStarts, i) >= 0;
            assertEquals("v1 row " + i, header ? 1 : 2, v1.get(i).plistType);
        }
        assertEquals(40, v2.get(46).plistLectureId);
    }

    @Test
    public void aNewBundledVersionReplacesTheCopyAndTheSameVersionKeepsIt() {
        Context app = AppTest.freshApp();
        HistoryDatabase db = new HistoryDatabase(app);
        db.updatePlistStatus(1, 2, 2);
        db.close();

        // same bundled version: the study record stays
        db = new HistoryDatabase(app);
        assertEquals(2, db.getStudyList(2).get(1).plistStatus);
        db.close();

        // the copy on the device is of another version: the bundled file replaces it
        File file = new File(AppTest.DATABASE_DIR, "KoreaHistoryDB");
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(file.getPath(), null, 0);
        raw.setVersion(0);
        raw.close();
        db = new HistoryDatabase(app);
        assertEquals(0, db.getStudyList(2).get(1).plistStatus);
        db.close();
    }
}
