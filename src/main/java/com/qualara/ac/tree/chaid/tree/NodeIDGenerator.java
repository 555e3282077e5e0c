package com.qualara.ac.tree.chaid.tree;

/**
 * Gives the node ids of a tree in order, from 0 for the root.
 */
public class NodeIDGenerator {

    private int nextID = 0;

    public int next() {
        return nextID++;
    }
}
