/*
 * The period-end service of an automatic-transfer scheme.
 */
package kd.fi.gl.finalprocess.service.impl;

import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

/**
 * Keeps the automatic-transfer scheme it was constructed with; the class adds nothing to its base
 * beyond that field.
 */
public class AutoTransService extends AbstractEndingProcessingService {
    private final AutoTransScheme scheme;

    public AutoTransService(AutoTransScheme scheme) {
        this.scheme = scheme;
    }
}
