package com.cynorio.utils;

import java.util.List;

public class Lists {

    /**
     * True when both lists hold equal elements in the same order, or both are null.
     */
    public static <T> boolean equalLists(List<T> first, List<T> second) {
        if (first == null || second == null)
            return first == second;
        // Different sizes can never match, and checking them first keeps the loop from indexing
        // past the shorter list.
        if (first.size() != second.size())
            return false;
        for (int i = 0; i < first.size(); i++) {
            if (!Objects.equals(first.get(i), second.get(i)))
                return false;
        }
        return true;
    }
}
