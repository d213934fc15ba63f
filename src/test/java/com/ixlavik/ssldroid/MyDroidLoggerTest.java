/*
 * Checks, under Robolectric, that the logger held in OmLogger.logger writes each message to the
 * Android log under the given tag, prefixed with the calling thread's name, and passes a debug
 * call's exception on as the same object.
 */
package com.ixlavik.ssldroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import opt.log.OmLogger;

@RunWith(RobolectricTestRunner.class)
public class MyDroidLoggerTest {
    @Test
    public void logsTagThreadNameAndMessageWithTheExceptionForDebug() {
        Exception exception = new Exception("boom");
        OmLogger.logger.info("Tag", "hello");
        OmLogger.logger.debug("Tag", "failed", exception);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tag");
        // This is the same "[name] " form that OmLogger puts into LogData.threadName.
        String thread = "[" + Thread.currentThread().getName() + "] ";
        assertEquals(thread + "hello", logs.get(0).msg);
        assertEquals(thread + "failed", logs.get(1).msg);
        assertSame(exception, logs.get(1).throwable);
    }
}
