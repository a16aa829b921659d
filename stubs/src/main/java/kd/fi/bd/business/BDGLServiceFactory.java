/*
 * Stand-in for the finance base-data module's service registry: the implementation of each
 * service interface that the general ledger asks for. The implementations are the stand-in's own:
 * cross-tenant mode is the setting fi.bd.ctsy.enable (off by default); an account table's read
 * lock is a shared in-process lock on "AccountTableRW-<id>" that its exclusive (versioning) lock
 * excludes; the entities of a table are those whose metadata names it; an account table controls
 * its books' common assists when its iscomassist is set; reverse relations are rows of
 * gl_reverserelation; an account's account-check versions are its bd_accountview versions.
 */
package kd.fi.bd.business;

import java.util.HashMap;
import java.util.Map;

import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.bos.host.Settings;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;
import kd.fi.bd.interfaces.service.lock.AccountTableReadWriteLockService;
import kd.fi.bd.interfaces.service.voucher.IVoucherReverseService;

public class BDGLServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(CtsyCommonService.class,
                (CtsyCommonService) () -> Boolean.parseBoolean(Settings.get("fi.bd.ctsy.enable", "false")));
        SERVICES.put(AccountTableReadWriteLockService.class,
                (AccountTableReadWriteLockService) id -> ShareLockService.requireLock("AccountTableRW-" + id, true, 600));
        SERVICES.put(IMetadataService.class, (IMetadataService) table -> EntityMetadataCache.getEntityNumbers().stream()
                .filter(n -> table.equalsIgnoreCase(EntityMetadataCache.getDataEntityType(n).getAlias())).collect(Collectors.toList()));
        SERVICES.put(ICommonAssistService.class, (ICommonAssistService) id -> QueryServiceHelper.exists("bd_accounttable",
                new QFilter[]{new QFilter("id", "=", id), new QFilter("iscomassist", "=", true)}));
        SERVICES.put(IAccountQueryService.class, new IAccountQueryService());
        SERVICES.put(IAccountReciVersionService.class, new IAccountReciVersionService() { });
        SERVICES.put(IVoucherReverseService.class, (IVoucherReverseService) relations -> DB.executeBatch(DBRoute.of("gl"),
                "insert into t_gl_reverserelation (fid, fsrcentity, ftargentity, fagainsttype, fiseffective) values (?, ?, ?, ?, '1')",
                relations.stream().map(r -> new Object[] {DB.genLongId("t_gl_reverserelation"), r.getSrcVoucherId(),
                        r.getTargetVoucherId(), r.getAgainstType()}).collect(Collectors.toList())));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceType) {
        T service = (T) SERVICES.get(serviceType);
        if (service == null) {
            throw new IllegalArgumentException("no base-data service " + serviceType.getName());
        }
        return service;
    }
}
