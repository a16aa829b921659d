/*
 * Wraps a list of voucher field keys in a dynamic proxy, so that once the list holds or receives
 * any key that resolves to a property under the "entries" entity, every registered entry field key
 * is merged into it one time. The constructor scans the starting contents through init. After
 * that, invoke looks only at calls whose method name starts with "add", until the first expansion
 * sets alreadyAdd. addAllEntryFields collects keys from the static supplier list, which starts
 * with ALL_ENTRY_PROPS and can grow through register. Every call is finally passed on to the
 * wrapped list.
 */
package kd.fi.gl.voucher.util;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.LogFactory;

public class VoucherFieldKeyListProxy implements InvocationHandler {

    private static final List<String> ALL_ENTRY_PROPS = ImmutableList.of(
            String.join(".", "entries", "seq"),
            "edescription",
            "account",
            "currency",
            "measureunit",
            "creditori",
            "creditlocal",
            "debitori",
            "debitlocal",
            "expiredate",
            "businessnum",
            "quantity",
            "assgrp",
            "entrydc",
            "price",
            "maincfitem",
            "maincfassgrp",
            "maincfcurrency",
            "maincfamount",
            "maincforiamount",
            "suppcfitem",
            "suppcfamount",
            "suppcforiamount",
            "eorg",
            "eperiod",
            "localrate",
            "comassist1",
            "comassist2",
            "descassgrp",
            "descflexes",
            "ebizdate"
    );

    /**
     * Copy-on-write, so register can run while addAllEntryFields iterates. Each supplier is called
     * at every expansion, so its keys are read at that moment, not when it was registered.
     */
    private static final CopyOnWriteArrayList<Supplier<List<String>>> ENTRY_FIELDS_BUILDERS = new CopyOnWriteArrayList<>();

    static {
        register(() -> ALL_ENTRY_PROPS);
    }

    public static void register(Supplier<List<String>> entryFieldsBuilder) {
        ENTRY_FIELDS_BUILDERS.add(entryFieldsBuilder);
    }

    private final List<String> originalObject;
    private final MainEntityType voucherEntityType;
    /**
     * Becomes true after the first expansion, and later add calls pass straight through, so each
     * proxy expands at most once.
     */
    private boolean alreadyAdd;

    /**
     * getInterfaces returns only the interfaces the runtime class declares itself, so the cast to
     * List needs that class to declare List directly, as ArrayList does. The wrapped list is
     * changed in place.
     */
    public static List<String> getProxyInstance(List<String> originalObject, MainEntityType voucherEntityType) {
        return (List<String>) Proxy.newProxyInstance(originalObject.getClass().getClassLoader(),
                originalObject.getClass().getInterfaces(),
                new VoucherFieldKeyListProxy(originalObject, voucherEntityType)
        );
    }

    private VoucherFieldKeyListProxy(List<String> originalObject, MainEntityType voucherEntityType) {
        this.originalObject = originalObject;
        this.voucherEntityType = voucherEntityType;

        alreadyAdd = false;

        // Runs after both fields are set, because isEntryProp needs voucherEntityType.
        init();
    }

    private void init() {
        originalObject.stream()
                .filter(this::isEntryProp)
                .findAny()
                .ifPresent(prop -> {
                    LogFactory.getLog(getClass()).warn("===!!!detect entry props added:{}!!!===", prop);
                    addAllEntryFields();
                });
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // add("entries.xxx"); or addAll(List<entries.xxx>);
        if (method.getName().startsWith("add")
                && !alreadyAdd) {
            // For add(E), add(int, E), addAll(Collection) and addAll(int, Collection), the element
            // or collection is the last argument, so one index covers all of them.
            Object toAdd = args[args.length - 1];
            Collection<String> toAddKeys;
            if (toAdd instanceof Collection) {
                toAddKeys = (Collection<String>) toAdd;
            } else {
                toAddKeys = Collections.singleton((String) toAdd);
            }

            toAddKeys.stream()
                    .filter(this::isEntryProp)
                    .findAny()
                    .ifPresent(prop -> {
                        LogFactory.getLog(getClass()).warn("===!!!detect entry props added:{}!!!===", prop);
                        // Expansion runs before the delegated call, so the requested key is then
                        // added by method.invoke on top of the expanded list.
                        addAllEntryFields();
                    });
        }

        return method.invoke(originalObject, args);
    }

    private void addAllEntryFields() {
        // LinkedHashSet keeps the existing keys first, in order, and drops repeats. For example,
        // [billno, account] plus the defaults gives billno, account, then the other defaults
        // without a second account.
        Set<String> allEntryFields = new LinkedHashSet<>(originalObject);

        for (Supplier<List<String>> entryFieldsBuilder : ENTRY_FIELDS_BUILDERS) {
            allEntryFields.addAll(entryFieldsBuilder.get());
        }

        // The wrapped list is refilled directly, not through the proxy, so these calls don't enter
        // invoke again.
        originalObject.clear();
        originalObject.addAll(allEntryFields);

        alreadyAdd = true;
    }

    private boolean isEntryProp(String key) {
        // Reduces the key to a simple name: "entries.account.number" gives "account",
        // "account.number" gives "account", and "edescription" is kept as it is.
        String[] split = key.split("\\.");

        String simpleKey = split[split.length - 1];

        if (split.length > 1) {
            if ("entries".equalsIgnoreCase(split[0])) {
                simpleKey = split[1];
            } else {
                simpleKey = split[0];
            }
        }

        IDataEntityProperty propertyBuf;
        // Tries the full key first and the simple name second. Either one matches only when the
        // found property's parent is named "entries" exactly, while the prefix test above ignores
        // case.
        return (propertyBuf = voucherEntityType.findProperty(key)) != null
                && "entries".equals(propertyBuf.getParent().getName())
                || (propertyBuf = voucherEntityType.findProperty(simpleKey)) != null
                && "entries".equals(propertyBuf.getParent().getName());
    }
}
