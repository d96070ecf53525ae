package com.obsavia.pocketkorea.model;

import java.util.ArrayList;

public class TreeNode {
    public int nodeId;
    public String label;
    public float posX, posY, scale;
    /**
     * Starts null rather than empty, so check before iterating.
     */
    ArrayList<TreeNode> children = null;
}
