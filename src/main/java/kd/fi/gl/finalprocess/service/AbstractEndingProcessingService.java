/*
 * Base of the services that run one period-end processing scheme.
 */
package kd.fi.gl.finalprocess.service;

public abstract class AbstractEndingProcessingService {
}
