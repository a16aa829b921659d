/*
 * Helpers for dimension-value combinations.
 */
package kd.fi.gl.reciprocal;

import java.util.Map;

import kd.bos.entity.flex.FlexEntireData;

public final class ReciprocalUtils {

    private ReciprocalUtils() {
    }

    /** The flex data of the dimension values, by flex field. */
    public static FlexEntireData buildFlexEntireData(Map<String, Object> values) {
        return new FlexEntireData(values);
    }
}
