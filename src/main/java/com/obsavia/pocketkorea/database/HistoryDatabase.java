/*
 * Keeps a working SQLite copy of a database bundled in the app assets, and reads and updates study
 * lists, video file entries, quiz problems and history rows in it. The constructor copies the
 * asset when no working file exists. Otherwise it reads the working file's version, copies the
 * asset to a second path, reads that copy's version, and swaps the copy in when the versions
 * differ. Every query and update method opens the connection lazily when the database field is
 * null, and leaves it open until close() is called. Text columns go through replaceSymbols before
 * being stored on model objects, and video file names come from the databaseNames table indexed by
 * version and file number.
 */
package com.obsavia.pocketkorea.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.obsavia.pocketkorea.AppConstants;
import com.obsavia.pocketkorea.config.LicenseConfig;
import com.obsavia.pocketkorea.model.GroupNode;
import com.obsavia.pocketkorea.model.HistoryEntry;
import com.obsavia.pocketkorea.model.LectureItem;
import com.obsavia.pocketkorea.model.ProblemItem;
import com.obsavia.pocketkorea.model.TreeNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HistoryDatabase {

    Context context;
    SQLiteDatabase database;
    /**
     * Paths for the full edition; the constructor replaces all three with the lite edition's paths
     * before anything reads them.
     */
    String databasePath = "/data/data/com.obsavia.pocketkorea/db/KoreaHistoryDB";
    String newDatabasePath = "/data/data/com.obsavia.pocketkorea/db/KoreaHistoryDBNEW";
    String databaseDir = "/data/data/com.obsavia.pocketkorea/db/";

    /**
     * Only rows 1 and 2, columns 1 to 40, are filled by initDatabaseNames; row 0 and column 0 stay
     * null. The first index is the video version and the second is a file number read from
     * AviFileNameTable.
     */
    String[][] databaseNames = new String[3][41];

    public HistoryDatabase(Context context) {
        this.context = context;
        if (AppConstants.liteEdition == LicenseConfig.LicenseType.lite) {
            databaseDir = "/data/data/com.obsavia.pocketkorealite/db/";
            databasePath = "/data/data/com.obsavia.pocketkorealite/db/KoreaHistoryDB";
            newDatabasePath = "/data/data/com.obsavia.pocketkorealite/db/KoreaHistoryDBNEW";
        }
        initDatabaseNames();
        // On first run there is no working file, so the bundled asset is copied and no version
        // comparison is made.
        File f = new File( databasePath );
        if (!f.exists()) {
            copyDatabase();
        }
        else {
            // The working file is opened only to read its version, then closed, because
            // copyAndReadVersion reuses the database field for the new copy and nulls it again.
            open();
            int version = 0;
            try {
                version = database.getVersion();
            } catch (Exception e) {
                e.getStackTrace();
            }
            close();
            // Returns 0 if copying throws an IOException; the working file is then kept.
            int newVersion = copyAndReadVersion();

            // 번들된 DB 버전이 다르면 새 DB 파일로 교체한다.
            if (newVersion != 0 && version!=newVersion) {
                // Progress written by updatePlistStatus and updateProblemResult lives in the
                // working file, so a replacement discards it. Example: working version 3 and
                // bundled version 4 swap the file; equal versions leave the new copy unused at
                // newDatabasePath, where the next launch overwrites it.
                f = new File( databasePath );
                if (f.exists()) f.delete();
                File nf = new File( newDatabasePath );
                // The result of renameTo is not checked. If the rename fails, databasePath is
                // missing and the next open copies the asset again.
                nf.renameTo(new File( databasePath ));
            }

        }
    }

    /**
     * Fills the file-name table for video versions 1 and 2, 40 names each, used as the ".mp4" base
     * names in getAviFiles and getAviFile.
     */
    private void initDatabaseNames() {
        databaseNames[1][1] = "koreaHistory011747130";
        databaseNames[1][2] = "koreaHistory026344819";
        databaseNames[1][3] = "koreaHistory031784843";
        databaseNames[1][4] = "koreaHistory047429205";
        databaseNames[1][5] = "koreaHistory057928030";
        databaseNames[1][6] = "koreaHistory065300455";
        databaseNames[1][7] = "koreaHistory075098795";
        databaseNames[1][8] = "koreaHistory089922770";
        databaseNames[1][9] = "koreaHistory096790751";
        databaseNames[1][10] = "koreaHistory102178919";
        databaseNames[1][11] = "koreaHistory112227704";
        databaseNames[1][12] = "koreaHistory120740474";
        databaseNames[1][13] = "koreaHistory136927544";
        databaseNames[1][14] = "koreaHistory143430474";
        databaseNames[1][15] = "koreaHistory151664698";
        databaseNames[1][16] = "koreaHistory161061937";
        databaseNames[1][17] = "koreaHistory174430782";
        databaseNames[1][18] = "koreaHistory183308625";
        databaseNames[1][19] = "koreaHistory194443565";
        databaseNames[1][20] = "koreaHistory202107356";
        databaseNames[1][21] = "koreaHistory210805848";
        databaseNames[1][22] = "koreaHistory221055337";
        databaseNames[1][23] = "koreaHistory237722894";
        databaseNames[1][24] = "koreaHistory244320555";
        databaseNames[1][25] = "koreaHistory251158241";
        databaseNames[1][26] = "koreaHistory265659735";
        databaseNames[1][27] = "koreaHistory272502260";
        databaseNames[1][28] = "koreaHistory288585360";
        databaseNames[1][29] = "koreaHistory294509945";
        databaseNames[1][30] = "koreaHistory309653626";
        databaseNames[1][31] = "koreaHistory316861874";
        databaseNames[1][32] = "koreaHistory324474891";
        databaseNames[1][33] = "koreaHistory338653529";
        databaseNames[1][34] = "koreaHistory349168833";
        databaseNames[1][35] = "koreaHistory353796042";
        databaseNames[1][36] = "koreaHistory368512516";
        databaseNames[1][37] = "koreaHistory379192881";
        databaseNames[1][38] = "koreaHistory380568147";
        databaseNames[1][39] = "koreaHistory398481001";
        databaseNames[1][40] = "koreaHistory408917251";

        databaseNames[2][1] = "koreaHistory_014289612";
        databaseNames[2][2] = "koreaHistory_027547416";
        databaseNames[2][3] = "koreaHistory_032636292";
        databaseNames[2][4] = "koreaHistory_048935246";
        databaseNames[2][5] = "koreaHistory_055593106";
        databaseNames[2][6] = "koreaHistory_062654700";
        databaseNames[2][7] = "koreaHistory_078216371";
        databaseNames[2][8] = "koreaHistory_084429897";
        databaseNames[2][9] = "koreaHistory_099151378";
        databaseNames[2][10] = "koreaHistory_105564110";
        databaseNames[2][11] = "koreaHistory_113551761";
        databaseNames[2][12] = "koreaHistory_124656932";
        databaseNames[2][13] = "koreaHistory_133015045";
        databaseNames[2][14] = "koreaHistory_143878881";
        databaseNames[2][15] = "koreaHistory_159002570";
        databaseNames[2][16] = "koreaHistory_165453697";
        databaseNames[2][17] = "koreaHistory_175762201";
        databaseNames[2][18] = "koreaHistory_182523240";
        databaseNames[2][19] = "koreaHistory_197952360";
        databaseNames[2][20] = "koreaHistory_209484582";
        databaseNames[2][21] = "koreaHistory_219407022";
        databaseNames[2][22] = "koreaHistory_225026307";
        databaseNames[2][23] = "koreaHistory_232727273";
        databaseNames[2][24] = "koreaHistory_245984055";
        databaseNames[2][25] = "koreaHistory_255215711";
        databaseNames[2][26] = "koreaHistory_265947203";
        databaseNames[2][27] = "koreaHistory_276001045";
        databaseNames[2][28] = "koreaHistory_286718439";
        databaseNames[2][29] = "koreaHistory_296117184";
        databaseNames[2][30] = "koreaHistory_307146996";
        databaseNames[2][31] = "koreaHistory_311559310";
        databaseNames[2][32] = "koreaHistory_322264948";
        databaseNames[2][33] = "koreaHistory_337801100";
        databaseNames[2][34] = "koreaHistory_342133126";
        databaseNames[2][35] = "koreaHistory_352766043";
        databaseNames[2][36] = "koreaHistory_362263595";
        databaseNames[2][37] = "koreaHistory_379256681";
        databaseNames[2][38] = "koreaHistory_387151325";
        databaseNames[2][39] = "koreaHistory_399319803";
        databaseNames[2][40] = "koreaHistory_403096831";
    }

    /**
     * Reads every row of ImageListCount by column position: column 0 is the group id and column 1
     * the count. An empty table gives an empty list.
     */
    public ArrayList<GroupNode> getImageCounts() {
        if (database == null) {
            open();
        }

        String sql = "select * from ImageListCount";
        ArrayList<GroupNode> images = new ArrayList<GroupNode>();
        Cursor cursor = database.rawQuery(sql, null);
        boolean result = cursor.moveToFirst();

        if (result) {
            do {
                GroupNode a = new GroupNode();
                a.groupId = cursor.getInt(0);
                a.count = cursor.getInt(1);
                images.add(a);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return images;
    }

    /**
     * Uses the version-1 table, StudyListData.
     */
    public SparseArray<LectureItem> getStudyList() {
        return getStudyList(1);
    }

    /**
     * Version 2 reads StudyListData_v2 and any other value reads StudyListData. Rows are keyed by
     * column 0, so a repeated id keeps only the last row read. Columns 0 to 9 are read by
     * position, so the table's column order must match these assignments.
     */
    public SparseArray<LectureItem> getStudyList(int version) {
        if (database == null) {
            open();
        }

        String sql = "select * from StudyListData";
        if (version == 2) {
            sql = "select * from StudyListData_v2";
        }
        SparseArray<LectureItem> studyList = new SparseArray<LectureItem>();
        Cursor cursor = database.rawQuery(sql, null);
        boolean result = cursor.moveToFirst();

        if (result) {
            do {
                LectureItem a = new LectureItem();
                a.plistId = cursor.getInt(0);
                a.plistType = cursor.getInt(1);
                a.plistText = replaceSymbols(cursor.getString(2));
                a.plistText2 = replaceSymbols(cursor.getString(3));
                a.plistSubSpread = cursor.getInt(4);
                a.plistIsStudying = cursor.getInt(5);
                a.plistImgUrl = replaceSymbols(cursor.getString(6));
                a.plistLectureId = cursor.getInt(7);
                a.plistAviUrl = cursor.getInt(8);
                a.plistStatus = cursor.getInt(9);
                studyList.put(a.plistId, a);
                Log.d("TAG-Read", a.plistId + "/" + a.plistType + "/" + a.plistText + "/" + a.plistText2);
                Log.d("TAG-Read2", a.plistSubSpread + "/" + a.plistIsStudying + "/" + a.plistImgUrl);
                Log.d("TAG-Read3", a.plistLectureId + "/" + a.plistAviUrl + "/" + a.plistStatus);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return studyList;
    }

    public ArrayList<TreeNode> getAviFiles() {
        // Uses version 1 of the video file table and names.
        return getAviFiles(1);
    }

    /**
     * Returns one node per AviFileNameTable row with the given version. The node id is column 3
     * minus 1, so a stored 1 gives nodeId 0 and the label databaseNames[version][1] + ".mp4". A
     * file number outside 1 to 40 throws inside the try, which is swallowed, and the node keeps
     * its default label.
     */
    public ArrayList<TreeNode> getAviFiles(int version) {
        if (database == null) {
            open();
        }

        Cursor cursor = database.rawQuery(String.format( "select * from AviFileNameTable where version = %d", version ), null);
        boolean result = cursor.moveToFirst();
        ArrayList<TreeNode> images = new ArrayList<TreeNode>();

        if (result) {
            do {
                TreeNode n = new TreeNode();
                n.nodeId = cursor.getInt(3) - 1;
                try {
                    n.label = databaseNames[version][n.nodeId + 1] + ".mp4";
                }
                catch (Exception e){}
                images.add(n);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return images;
    }

    public TreeNode getAviFile(LectureItem lecture) {
        // Uses version 1, so the returned node has no file sizes set.
        return getAviFile(lecture, 1);
    }

    /**
     * Only the first row matching the lecture id and version is used. With no match, a new
     * TreeNode with default fields is returned. The lecture id is a bound argument, while the
     * version is an int formatted into the SQL.
     */
    public TreeNode getAviFile(LectureItem lecture, int version) {
        if (database == null) {
            open();
        }
        TreeNode n = new TreeNode();
        Cursor cursor = database.rawQuery(String.format( "select * from AviFileNameTable where lecture_id = ? and version = %d", version ), new String[]{String.valueOf(lecture.plistLectureId)});
        boolean result = cursor.moveToFirst();
        if (result) {
            n.nodeId = cursor.getInt(3) - 1;
            try {
                n.label = databaseNames[version][n.nodeId + 1] + ".mp4";
            }
            catch (Exception e){}

            // Only version-2 rows are read for the three file sizes, from columns 4 to 6.
            switch (version) {
                case 2:
                    n.lowSize = cursor.getFloat(4);
                    n.midSize = cursor.getFloat(5);
                    n.highSize = cursor.getFloat(6);
                    break;
            }
        }
        cursor.close();
        return n;
    }

    public void updatePlistStatus(int plistId, int plistStatus) {
        updatePlistStatus(plistId, plistStatus, 1);
    }

    /**
     * Version 2 updates StudyListData_v2 and any other value updates StudyListData. An id with no
     * matching row changes nothing, and the affected-row count is not returned.
     */
    public void updatePlistStatus(int plistId, int plistStatus, int version) {
        if (database == null) {
            open();
        }

        ContentValues values = new ContentValues();
        values.put("PLIST_STATUS", plistStatus);

        if (version == 2) {
            database.update("StudyListData_v2", values, String.format( "PLIST_ID = %d", plistId ), null);
        }
        else {
            database.update("StudyListData", values, String.format("PLIST_ID = %d", plistId), null);
        }
    }

    /**
     * Returns the lecture's problems ordered by ID, with columns read by position. Four choice
     * columns are always read whatever choiceCount holds, and the explanation is the only text
     * column not passed through replaceSymbols. A lecture with no rows gives an empty list.
     */
    public ArrayList<ProblemItem> getProblems(int lecture) {
        if (database == null) {
            open();
        }

        ArrayList<ProblemItem> items = new ArrayList<ProblemItem>();
        Cursor cursor = database.rawQuery(String.format( "select * from ProblemTable where Lecture_Problem = %d ORDER BY ID ASC", lecture ), null);
        boolean result = cursor.moveToFirst();

        if (result) {
            do {
                ProblemItem item = new ProblemItem();
                item.id = cursor.getInt(0);
                item.question = replaceSymbols( cursor.getString(1) );
                item.lectureProblem = cursor.getInt(2);
                item.answer = cursor.getInt(3);
                item.result = cursor.getInt(4);
                item.choices = new String[4];
                item.choices[0] = replaceSymbols( cursor.getString(5) );
                item.choices[1] = replaceSymbols( cursor.getString(6) );
                item.choices[2] = replaceSymbols( cursor.getString(7) );
                item.choices[3] = replaceSymbols( cursor.getString(8) );
                item.choiceCount = cursor.getInt(9);
                item.explanation = cursor.getString(10);
                items.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return items;
    }

    /**
     * Stores the answer result for one problem in the working file, where it lasts until the
     * constructor replaces that file.
     */
    public void updateProblemResult(int id, int result) {
        if (database == null) {
            open();
        }
        ContentValues values = new ContentValues();
        values.put("Result", result);
        database.update("ProblemTable", values, String.format( "ID = %d", id ), null);
    }

    /**
     * Returns the category's rows ordered by the number column; column 0 to 6 are read by
     * position, and every text column goes through replaceSymbols.
     */
    public ArrayList<HistoryEntry> getHistory(int category) {
        if (database == null) {
            open();
        }

        Cursor cursor = database.rawQuery(String.format( "select * from KoreaHistory where category = %d ORDER BY number ASC", category ), null);
        boolean result = cursor.moveToFirst();
        ArrayList<HistoryEntry> items = new ArrayList<HistoryEntry>();

        if (result) {
            do {
                HistoryEntry e = new HistoryEntry();
                e.id = cursor.getInt(0);
                e.category = cursor.getInt(1);
                e.leftTitle = replaceSymbols(cursor.getString(2));
                e.leftUrl = replaceSymbols(cursor.getString(3));
                e.centerText = replaceSymbols(cursor.getString(4));
                e.rightTitle = replaceSymbols(cursor.getString(5));
                e.rightUrl = replaceSymbols(cursor.getString(6));
                items.add(e);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return items;
    }

    public String replaceSymbols(String s) {
        String result = null;
        if (s != null && s.length() != 0) {
            result = s.replace("\u279e", "->").replace("\u2219", "/");
        }
        return result;
    }

    public void open(){
        // 데이터베이스 파일이 없으면 assets에서 복사한 뒤 연결한다.
        File f = new File( databasePath );
        if (!f.exists()) {
            copyDatabase();
        }

        // Without OPEN_READONLY the file opens read-write, which the update methods need; the flag
        // only stops the localized collator from being set up.
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /**
     * The connection must be open when this is called, because database is dereferenced directly;
     * setting it to null makes the next query reopen lazily.
     */
    public void close() {
        database.close();
        database = null;
    }

    /**
     * Creates the directory if needed, then reads the whole asset into one buffer sized from
     * available() and writes it to databasePath. An IOException is only printed, so the working
     * file may be missing afterwards and open() will try the copy again.
     */
    protected void copyDatabase()
    {
        try {
            File fl = new File(databaseDir);
            if ( !fl.exists() )
            {
                fl.mkdirs();
            }

            File outFile = new File(databasePath);
            InputStream is = context.getResources().getAssets().open("database/KoreaHistoryDB", AssetManager.ACCESS_BUFFER);
            byte arr[] = new byte[(int)is.available()];
            is.read(arr);
            is.close();

            outFile.createNewFile();
            FileOutputStream fwtr = new FileOutputStream(outFile);
            fwtr.write(arr);
            fwtr.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the same asset to newDatabasePath, opens that copy only to read its version, and
     * closes it, which leaves the database field null. It returns 0 when an IOException happens,
     * and the constructor then keeps the working file.
     */
    protected int copyAndReadVersion()
    {
        int version = 0;
        try {
            File fl = new File(databaseDir);
            if ( !fl.exists() )
            {
                fl.mkdirs();
            }

            File outFile = new File(newDatabasePath);
            InputStream is = context.getResources().getAssets().open("database/KoreaHistoryDB", AssetManager.ACCESS_BUFFER);
            byte arr[] = new byte[(int)is.available()];
            is.read(arr);
            is.close();

            outFile.createNewFile();
            FileOutputStream fwtr = new FileOutputStream(outFile);
            fwtr.write(arr);
            fwtr.close();

            database = SQLiteDatabase.openDatabase(newDatabasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            version = database.getVersion();
            close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return version;
    }
}
