/*
 * Checks that ProgressResponseBody reports each read's own byte count. It reads a 100,000-byte
 * body through the wrapper and requires the reported counts to sum to the body length, every
 * report to carry the full length as its total, and the last report to be the zero-byte
 * end-of-stream one.
 */
package com.lormevia.mytestplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.junit.Test;

public class ProgressResponseBodyTest {
    @Test
    public void reportsOfEveryReadAddUpToTheBodyLength() throws Exception {
        byte[] content = new byte[100_000];
        List<long[]> reports = new ArrayList<>();
        ProgressResponseBody body = new ProgressResponseBody(ResponseBody.create(content, null),
                (downloadedBytes, totalBytes, isFinished) -> reports.add(new long[] {downloadedBytes, totalBytes, isFinished ? 1 : 0}));

        assertEquals(content.length, body.source().readByteArray().length);

        long sum = 0;
        for (long[] report : reports) {
            assertTrue(report[0] >= 0);
            assertEquals(content.length, report[1]);
            sum += report[0];
        }
        assertEquals(content.length, sum);
        // More than one report shows that the body came in several reads, so the sum really adds
        // separate chunks rather than one cumulative figure.
        assertTrue(reports.size() > 1);
        assertEquals(0, reports.get(reports.size() - 1)[0]);
        assertEquals(1, reports.get(reports.size() - 1)[2]);
    }
}
