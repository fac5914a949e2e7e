/*
 * Contract SearchAsync drives: compute the visible indices for a query, then apply them.
 */
package com.raldetor.fix.player;

public interface SearchTarget {

    int[] kaserFilter(String query);

    void kaserApply(int[] visible);
}
