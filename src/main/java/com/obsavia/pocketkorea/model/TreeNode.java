package com.obsavia.pocketkorea.model;

import java.util.ArrayList;

public class TreeNode {
    public int nodeId;
    public String label;
    public float lowSize, midSize, highSize;
    /**
     * Starts null rather than empty, so check before iterating.
     */
    ArrayList<TreeNode> children = null;
}
