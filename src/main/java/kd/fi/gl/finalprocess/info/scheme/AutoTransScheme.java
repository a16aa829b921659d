/*
 * An automatic-transfer scheme (gl_autotrans) as its period-end service works on it.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;

public class AutoTransScheme {
    private final DynamicObject scheme;

    public AutoTransScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }
}
