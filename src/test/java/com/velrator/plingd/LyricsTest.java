/*
 * Checks that LyricLookup, given lines that Gson read out of order, returns the labels around a
 * play position: at 7000 the expected answer is a, b, c in order of their order values.
 */
package com.velrator.plingd;

import static org.junit.Assert.assertArrayEquals;

import com.velrator.plingd.extras.LyricLookup;
import com.velrator.plingd.util.LyricLine;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    @Test
    public void lyricLineFollowsThePlayPosition() {
        // Gson parses leniently here, so the unquoted names and single-quoted values are accepted.
        LyricLine[] lines = new Gson().fromJson(
                "[{order:10,label:'c'},{order:0,label:'a'},{order:5,label:'b'}]", LyricLine[].class);
        LyricLookup lookup = new LyricLookup(lines);
        assertArrayEquals(new String[]{"a", "b", "c"}, lookup.findNeighbors(7000));
    }
}
