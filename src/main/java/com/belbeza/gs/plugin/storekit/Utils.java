package com.belbeza.gs.plugin.storekit;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    /**
     * Cuts the list into consecutive pieces of at most size elements; an empty list gives none.
     */
    public static <T> List<List<T>> getPartitions(List<T> list, int size) {
        List<List<T>> partitions = new ArrayList<List<T>>();
        for (int i = 0; i < list.size(); i += size) {
            partitions.add(new ArrayList<T>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return partitions;
    }
}
