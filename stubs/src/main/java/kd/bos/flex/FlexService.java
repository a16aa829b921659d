/*
 * Stand-in for the host platform's flex service: a dimension-value combination is stored once in
 * the table the entity type names (its alias, e.g. T_GL_ASSIST: fid, fvalue, fassvals); saving a
 * known combination gives its stored id.
 */
package kd.bos.flex;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;

public class FlexService {

    public static void batchSaveFlexData(MainEntityType type, List<FlexEntireData> data) {
        for (FlexEntireData flex : data) {
            saveFlexData(type, flex);
        }
    }

    public static long saveFlexData(MainEntityType type, FlexEntireData data) {
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        String value = data.concatFlexData();
        try (DataSet found = DB.queryDataSet(FlexService.class.getName(), route,
                "SELECT fid FROM " + type.getAlias() + " WHERE fvalue = ?", new Object[]{value})) {
            if (found.hasNext()) {
                data.setId(found.next().getLong(0));
                return data.getId();
            }
        }
        data.setId(DB.genLongId(type.getAlias()));
        DB.execute(route, "INSERT INTO " + type.getAlias() + " (fid, fvalue, fassvals) VALUES (?, ?, ?)",
                new Object[]{data.getId(), value, value});
        return data.getId();
    }
}
