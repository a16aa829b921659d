/* Stand-in for the finance base-data local-currency query service: it reads the database each time, so its cache is empty. */
package kd.fi.bd.business.service;

public class LocalCurrencyQueryService {

    public static void removeCache() {
    }
}
