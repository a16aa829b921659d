/*
 * Stand-in for the finance extension's book registrations with the close-period framework: each
 * application's line of closeperiod-books.properties (app=entity,org field,book-type field,
 * current-period field).
 */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.host.Settings;

public class BookRegisterService {

    /** The application's registration, or null when it registered none. */
    public static BookRegisterInfo queryByBizApp(String appId) {
        String line = Settings.load("closeperiod-books.properties").getProperty(appId);
        if (line == null) {
            return null;
        }
        String[] fields = line.split(",");
        return new BookRegisterInfo(fields[0].trim(), fields[1].trim(), fields[2].trim(), fields[3].trim());
    }
}
