/*
 * Sends each OmLogger level to android.util.Log, casting the tag to String and putting the thread
 * name before the message. Trace maps to verbose, while error and fatal both go to Log.e. Only
 * debug passes along an attached exception, when one is present.
 */
package com.ixlavik.ssldroid;

import android.util.Log;

import opt.log.LogData;
import opt.log.OmLogger;

public class MyDroidLogger extends OmLogger {

	@Override
	protected void info(LogData logData) {
		Log.i((String) logData.tag, logData.threadName + logData.str);

	}

	@Override
	protected void debug(LogData logData) {
		if (logData.ex != null)
			Log.d((String) logData.tag, logData.threadName + logData.str, logData.ex);
		else
			Log.d((String) logData.tag, logData.threadName + logData.str);

	}

	@Override
	protected void trace(LogData logData) {
		Log.v((String) logData.tag, logData.threadName + logData.str);

	}

	@Override
	protected void warn(LogData logData) {
		Log.w((String) logData.tag, logData.threadName + logData.str);

	}

	@Override
	protected void error(LogData logData) {
		Log.e((String) logData.tag, logData.threadName + logData.str);

	}

	@Override
	protected void fatal(LogData logData) {
		Log.e((String) logData.tag, logData.threadName + logData.str);

	}

}
