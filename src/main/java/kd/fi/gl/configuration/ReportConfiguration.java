/*
 * Report settings that code reads by name. Each one is a system property with a default used when
 * the property is not set.
 */
package kd.fi.gl.configuration;

public enum ReportConfiguration {
    /** The most columns a multi-column report may show. */
    MUL_COL_MAX_SIZE("fi.gl.report.mulcol.maxsize", 100);

    private final String key;
    private final int defaultValue;

    ReportConfiguration(String key, int defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int getInt() {
        return Integer.getInteger(key, defaultValue);
    }
}
