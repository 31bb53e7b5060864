/*
 * Maps a playback position to the previous, current and next lyric labels, using lines sorted once
 * at construction.
 */
package com.velrator.plingd.extras;

import com.velrator.plingd.util.LyricLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LyricLookup
{

    private List<LyricLine> entries;
    private String[] lastResult;
    private int entryCount;
    private int nextTime;

    /**
     * Entries are sorted by LyricLine's own ordering. An empty array makes findNeighbors throw
     * at entries.get(0).
     */
    public LyricLookup(LyricLine[] lyrics) {
        this.entries = new ArrayList<LyricLine>();
        entries.addAll(Arrays.asList(lyrics));
        Collections.sort(entries);

        entryCount = entries.size();
    }

    public String[] findNeighbors(int progress) {
        int index = 0;
        // Positions are compared in whole seconds, e.g. progress 12750 gives 12.
        int seconds = progress/1000;

        // Before the first entry the index stays 0
        if(seconds >= entries.get(0).getOrder()) {
            boolean found = false;
            // The scan leaves index at the first entry whose order exceeds seconds, or at
            // entryCount past the last, so it relies on orders being ascending.
            for (index = 0; index < entryCount; index++) {
                if (!found && seconds >= entries.get(index).getOrder()) {
                    found = true;
                } else {
                    if (seconds < entries.get(index).getOrder()) {
                        break;
                    }
                }
            }
        }


        String[] res = new String[3];
        // Example with orders 0, 10, 20 at 12 seconds: index 2, curIndex 1, giving labels 0, 1 and
        // 2 and nextTime 20; before the first line curIndex is -1 and only the next label is
        // filled.
        int curIndex = index - 1;

        if(curIndex <= 0 ){
            res[0] = "...";
        }
        else {
            res[0] = entries.get(curIndex - 1).getLabel();
        }

        if(curIndex >= 0) {
            res[1] = entries.get(curIndex).getLabel();
        }
        else {
            res[1] = "...";
        }

        int postIndex = curIndex + 1;

        if(postIndex >= entryCount) {
            res[2] = "...";
            // nextTime is -1 when the current line is the last one.
            this.nextTime = -1;
        }
        else {
            res[2] = entries.get(postIndex).getLabel();
            this.nextTime = entries.get(postIndex).getOrder();
        }

        lastResult = res;

        return res;
    }
}
