/*
 * Part of the host stand-in: the operation engine. For an entity's operation named in its
 * metadata it creates the plug-ins, gathers field keys, loads the entities, runs the registered
 * and added validators (entities with an error drop out), then, in one transaction, the
 * plug-ins' begin event, the operation's service (EntityOperateService, "service" in the metadata)
 * if it has one, the operation type's own work and their end event; after the commit the
 * after and return events; a top-level operation's distributed-transaction services run (Dtx) after
 * its commit. On an exception the plug-ins' rollbackOperation runs and the
 * transaction rolls back.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.EntityOperateService;

/**
 * Nested calls through execute share a per-thread depth counter: only the outermost call, when the
 * depth returns to zero, clears ThreadCache, and only a depth-1 run starts or discards the queued
 * Dtx steps. The input counts as loaded entities only when its first element is a DynamicObject;
 * otherwise it is treated as primary keys and loaded through Orm. Every plug-in and validator
 * writes to the one OperationResult; validators run in priority order, and an entity whose index
 * has any error is left out of the rest of the run. Plug-ins may replace the entity array at the
 * before, begin and end events, and each replacement is carried forward. Success primary keys are
 * collected only after the commit. A failure while validators are being added returns at once
 * without onReturnOperation, unlike the other early stops.
 */
public final class OperationEngine {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private OperationEngine() {
    }

    public static OperationResult execute(String opKey, String entityNumber, Object[] dataEntitiesOrPks, OperateOption option) {
        DEPTH.set(DEPTH.get() + 1);
        try {
            return run(opKey, entityNumber, dataEntitiesOrPks, option == null ? OperateOption.create() : option);
        } finally {
            DEPTH.set(DEPTH.get() - 1);
            if (DEPTH.get() == 0) {
                ThreadCache.clear();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static OperationResult run(String opKey, String entityNumber, Object[] input, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> meta = EntityMetadataCache.getDataEntityOperate(entityNumber, opKey);
        if (meta == null) {
            throw new KDBizException("entity " + entityNumber + " has no operation " + opKey);
        }
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : (List<String>) meta.getOrDefault("plugins", List.of())) {
            AbstractOperationServicePlugIn plugin = create(name);
            plugin.setContext(type, meta, option);
            plugin.setOperationResult(result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        boolean given = input.length > 0 && input[0] instanceof DynamicObject;
        prepare.setIds(given ? Arrays.stream(input).map(o -> ((DynamicObject) o).getPkValue()).toArray() : input);
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        EntityOperateService service = meta.containsKey("service") ? create((String) meta.get("service")) : null;
        if (service != null) {
            service.init(type, option, prepare.getFieldKeys());
        }

        DynamicObject[] data = given
                ? Arrays.copyOf(input, input.length, DynamicObject[].class) : Orm.load(type, input);

        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : (List<String>) meta.getOrDefault("validators", List.of())) {
            validators.add(create(name));
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators, data);
        try {
            plugins.forEach(p -> p.onAddValidators(add));
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        validators.sort(Comparator.comparing(AbstractValidator::getValidatePriority));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        String billNoField = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i], i, 0);
            if (billNoField != null) {
                extended[i].setBillNo(data[i].getString(billNoField));
            }
        }
        for (AbstractValidator v : validators) {
            v.setEntityKey(entityNumber);
            v.setOperateKey(opKey);
            v.setOperationName(String.valueOf(meta.getOrDefault("name", opKey)));
            v.setOption(option);
            v.setDataEntities(extended);
            v.setValidateContext(new ValidateContext(type, result.getValidateResult()));
            v.initializeConfiguration();
            v.validate();
            result.getValidateResult().addValidateError(v.getValidateResult());
        }
        Set<Integer> failed = result.getValidateResult().getErrorDataIndexs();
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            if (!failed.contains(i)) {
                valid.add(data[i]);
            }
        }
        result.setSuccess(failed.isEmpty());
        data = valid.toArray(new DynamicObject[0]);
        if (data.length == 0) {
            returnEvent(plugins, opKey, data, result);
            return result;
        }

        BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                returnEvent(plugins, opKey, data, result);
                return result;
            }
        }
        data = before.getDataEntities();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setDataEntities(data);
        }

        EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                data = begin.getDataEntities();
                data = service == null ? data : service.invoke(data);
                ownWork(type, meta, data);
                end.setDataEntities(data);
                plugins.forEach(p -> p.endOperationTransaction(end));
                data = end.getDataEntities();
            } catch (RuntimeException e) {
                tx.markRollback();
                plugins.forEach(p -> p.rollbackOperation(end));
                LogFactory.getLog(OperationEngine.class).error("{} {} rolled back: {}", entityNumber, opKey, e);
                if (DEPTH.get() == 1) {
                    Dtx.discard();
                }
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                returnEvent(plugins, opKey, data, result);
                return result;
            }
        }

        if (DEPTH.get() == 1) {
            Dtx.runPending();
        }
        for (DynamicObject o : data) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, data);
        after.setOperationResult(result);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        returnEvent(plugins, opKey, data, result);
        return result;
    }

    /** onReturnOperation also ends an operation that stopped early: no valid entity, cancelled, or rolled back. */
    private static void returnEvent(List<AbstractOperationServicePlugIn> plugins, String opKey, DynamicObject[] data,
            OperationResult result) {
        ReturnOperationArgs ret = new ReturnOperationArgs(opKey, data);
        ret.setOperationResult(result);
        plugins.forEach(p -> p.onReturnOperation(ret));
    }

    /** The operation type's own work: save or delete the rows, or set the fields that the metadata names ("set"). */
    @SuppressWarnings("unchecked")
    private static void ownWork(MainEntityType type, Map<String, Object> meta, DynamicObject[] data) {
        String opType = String.valueOf(meta.get("type"));
        if ("delete".equals(opType)) {
            Orm.delete(type, Arrays.stream(data).map(DynamicObject::getPkValue).toArray());
            return;
        }
        Map<String, Object> set = (Map<String, Object>) meta.get("set");
        if (set != null) {
            for (DynamicObject o : data) {
                set.forEach(o::set);
            }
        }
        if ("save".equals(opType) || set != null) {
            Orm.save(data);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
