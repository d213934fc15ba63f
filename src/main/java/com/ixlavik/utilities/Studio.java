/*
 * Sends the tag and message to OmLogger's shared logger at debug level.
 */
package com.ixlavik.utilities;

import opt.log.OmLogger;

public class Studio {
    public static void log(String tag, String message) {
        OmLogger.logger.debug(tag, message);
    }
}
