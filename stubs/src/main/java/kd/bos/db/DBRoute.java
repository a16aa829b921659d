/* Stand-in for the host platform's database route; every route is served by the one embedded database, so a route names nothing more. */
package kd.bos.db;

public class DBRoute {
    private static final DBRoute ONE = new DBRoute();

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return ONE;
    }
}
