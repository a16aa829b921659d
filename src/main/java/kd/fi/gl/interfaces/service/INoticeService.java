/* Notices and the intelligent-accounting schemas that check them. */
package kd.fi.gl.interfaces.service;

import java.util.List;

import kd.fi.iep.info.IntellExceOperInfo;

public interface INoticeService {

    /** The operations of an intelligent-accounting schema, each with its entity and data filter. */
    List<IntellExceOperInfo> getSchemaOperList(Long schemaId);
}
