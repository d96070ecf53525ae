/*
 * Holds a group id and count, plus a package-private member list that stays null until assigned.
 */
package com.obsavia.pocketkorea.model;

import java.util.ArrayList;

public class GroupNode {
    public int groupId, count;
    ArrayList<GroupNode> members = null;
}
