/*
 * Carries a quiz question, its choices, the right answer and the user's result between activities
 * by flattening it into a Parcel and rebuilding it through CREATOR.
 */
package com.obsavia.pocketkorea.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ProblemTable row. Parcelable so the quiz list can travel to ResultActivity. choiceCount 0
 * is an O/X question.
 */
public class ProblemItem implements Parcelable {
    public int id;
    public String question;
    public int lectureProblem;
    public int answer;
    public int result;
    public String[] choices;
    public int choiceCount;
    public String explanation;

    public ProblemItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering or adding a
     * field on only one side shifts every later read.
     */
    protected ProblemItem(Parcel in) {
        id = in.readInt();
        question = in.readString();
        lectureProblem = in.readInt();
        answer = in.readInt();
        result = in.readInt();
        choices = in.createStringArray();
        choiceCount = in.readInt();
        explanation = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(question);
        dest.writeInt(lectureProblem);
        dest.writeInt(answer);
        dest.writeInt(result);
        // Writes the array length before the strings, and createStringArray reads that length back
        // to size the new array.
        dest.writeStringArray(choices);
        dest.writeInt(choiceCount);
        dest.writeString(explanation);
    }

    @Override
    public int describeContents() {
        // 0 because nothing written to the parcel is a file descriptor.
        return 0;
    }

    public static final Creator<ProblemItem> CREATOR = new Creator<ProblemItem>() {
        @Override
        public ProblemItem createFromParcel(Parcel in) {
            return new ProblemItem(in);
        }

        @Override
        public ProblemItem[] newArray(int size) {
            return new ProblemItem[size];
        }
    };
}
