/*
 * Blocks deletion of general-ledger account books that still have dependent data. For every book
 * flagged as a business unit, validate takes the org id and the book-type id and runs a series of
 * checks. The checks cover initial balances, cash-flow records, current-account initialization,
 * subledgers, balances and temporary vouchers, and then validateRef probes the configured plan
 * entities. Each check adds its own error on its own, so one book can collect several errors.
 * initializeConfiguration runs first and stores, as an option, the entity ids that the reference
 * check should ignore.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.util.filter.QFilterBuilder;

public class GLAccountBookDeleteValidator extends AbstractValidator {
    private static final String GL_CASHBALANCE = "gl_cashflow";
    private static final String GL_INITACCCURRENT = "gl_initacccurrent";
    private static final String GL_RECI_INIT_STATE = "gl_reci_init_state";

    // entities whose "org + book type" fields are checked before deleting an account book
    private static final EntityOrgAcctTypeTriple[] EntityToCheckRef = {
        new EntityOrgAcctTypeTriple("gl_transplprogram", "book"),
        new EntityOrgAcctTypeTriple("gl_autotrans", "bookstype"),
        new EntityOrgAcctTypeTriple("gl_adjustexchangerate", "bookstype"),
        new EntityOrgAcctTypeTriple("gl_voucheramortacheme", "accountbooks"),
        new EntityOrgAcctTypeTriple("ai_vchtemplate", "createorg", "booktype")
    };

    /**
     * Looked up once when the class loads and shared by all validator instances; only
     * initializeConfiguration uses it.
     */
    private static final IMetadataService metadataService = (IMetadataService) BDGLServiceFactory.getService(IMetadataService.class);

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();

        // skip the reference check for the entities stored in these tables
        List<String> ignoreEntityIds = new ArrayList<>(10);
        // Each lookup can return several entity ids for one table, and they are added without
        // removing duplicates; the list size of 10 is only an initial capacity.
        ignoreEntityIds.addAll(metadataService.findEntityIdTableName("t_gl_voucher"));
        ignoreEntityIds.addAll(metadataService.findEntityIdTableName("t_fah_ae_headers"));
        ignoreEntityIds.addAll(metadataService.findEntityIdTableName("t_fah_voucher_if"));
        ignoreEntityIds.addAll(metadataService.findEntityIdTableName("t_fah_ae_headers_tmp"));
        // The ids are stored as one comma-separated string under "ignorerefentityids".
        getOption().setVariableValue("ignorerefentityids", String.join(",", ignoreEntityIds));
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            // Books without the isbizunit flag get no checks at all and pass this validator.
            if (book.getBoolean("isbizunit")) {
                long orgid = book.getDynamicObject("org").getLong("id");
                // A book with no book type is checked with type id 0, so every query below then
                // filters on booktype = 0.
                long booktype = Optional.ofNullable(book.getDynamicObject("bookstype")).map(r -> r.getLong("id")).orElse(0L);

                // None of the checks stops the others; each one queries and may add an error for
                // the same book.
                validatorInitBalance(dataEntity, orgid, booktype, book.getBoolean("isendinit"));
                validatorCashBalance(dataEntity, orgid, booktype, book.getBoolean("isendinitcashflow"));
                validatorACBalance(dataEntity, orgid, booktype);
                validatorSubledger(dataEntity, orgid, booktype);
                validatorVoucher(dataEntity, orgid, booktype);

                // validateRef returns an empty string when no plan entity holds the org and book
                // type. Otherwise it returns one line per entity that does, and all of them are
                // added as a single error.
                String validateRes = validateRef(orgid, booktype);
                if (!StringUtils.isEmpty(validateRes)) {
                    addErrorMessage(dataEntity, validateRes);
                }
            }
        }
    }

    /**
     * 检查是否存在余额数据或“暂存”凭证
     */
    protected void validatorVoucher(ExtendedDataEntity dataEntity, long orgId, long bookTypeId) {
        // The same org and book-type filters are used both to choose the balance entity and to
        // test it for rows.
        QFilter[] qFilters = QFilterBuilder.create("org", QCP.equals, orgId).add("booktype", QCP.equals, bookTypeId).toArray(new QFilter[0]);
        if (QueryServiceHelper.exists(BalanceEntityAdapter.getBalanceEntity("id", qFilters), qFilters)) {
            addMessage(dataEntity, // 存在余额数据，不能删除会计账簿。
                ResManager.loadKDString("存在余额数据，不能删除会计账簿。", "GLAccountBookDeleteValidator_8", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
            // Once balance data is found, the temporary-voucher lookup is skipped, so this method
            // adds at most one error per book.
            return;
        }

        List<Long> tempVoucherIds = new ArrayList<>(10);
        // Temporary vouchers are indexed by org only, so the book type is applied afterwards,
        // against gl_voucher, by narrowing to these voucher ids.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("GLAccountBookDeleteValidator.validatorVoucher", "gl_tempvoucher_index",
            "voucherid", new QFilter("org", QCP.equals, orgId).toArray(), "")) {
            for (Row row : dataSet) {
                tempVoucherIds.add(row.getLong("voucherid"));
            }
        }

        QFilterBuilder qFilterBuilder = QFilterBuilder.create("id", "in", tempVoucherIds).add("booktype", QCP.equals, bookTypeId);
        if (QueryServiceHelper.exists("gl_voucher", qFilterBuilder.toArray(new QFilter[0]))) {
            addMessage(dataEntity, // 存在“暂存”凭证数据，不能删除会计账簿。
                ResManager.loadKDString("存在“暂存”凭证数据，不能删除会计账簿。", "GLAccountBookDeleteValidator_7", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }

    /**
     * 检查是否存在子分类账数据。
     */
    private void validatorSubledger(ExtendedDataEntity dataEntity, long orgId, long bookTypeId) {
        // Any fah_subledger row with the same org and book type blocks the deletion.
        QFilterBuilder qFilterBuilder = QFilterBuilder.create("org", QCP.equals, orgId).add("booktype", QCP.equals, bookTypeId);
        if (QueryServiceHelper.exists("fah_subledger", qFilterBuilder.toArray(new QFilter[0]))) {
            addMessage(dataEntity, // 存在子分类账数据，不能删除会计账簿。
                ResManager.loadKDString("存在子分类账数据，不能删除会计账簿。", "GLAccountBookDeleteValidator_6", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }

    }

    /**
     * 对账簿的 公司+账簿类型 进行查引用，如存在与账簿的公司、账簿类型在下列单据中，不允许删除账簿。
     *
     * @return 错误信息
     */
    private String validateRef(long orgid, long booktype) {
        // Runs one exists query per entry of EntityToCheckRef. For example, if gl_autotrans and
        // ai_vchtemplate both hold a row for the org and book type, the result has two messages,
        // each followed by a newline.
        StringBuilder result = new StringBuilder();
        for (EntityOrgAcctTypeTriple triple : EntityToCheckRef) {
            QFilter orgFlt = new QFilter(triple.orgProp, "=", orgid);
            QFilter bookTypeFlt = new QFilter(triple.bookTypeProp, "=", booktype);
            boolean isExist = QueryServiceHelper.exists(triple.entityProp, new QFilter[] {orgFlt, bookTypeFlt});
            if (isExist) {
                result.append(getMsgOnSchemeExist(triple.entityProp, orgid, booktype)).append("\n");
            }
        }
        return result.toString();
    }

    /**
     * Builds the message from the entity's localized display name and from the org and book-type
     * numbers loaded from the cache. They are passed as org, book type, entity, the order the
     * format placeholders expect.
     */
    private String getMsgOnSchemeExist(String entityProp, long orgid, long bookTypeID) {
        String localName = MetadataServiceHelper.getDataEntityType(entityProp).getDisplayName().getLocaleValue();
        String orgNumber = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org").getString("number");
        String bookTypeNumber = BusinessDataServiceHelper.loadSingleFromCache(bookTypeID, "bd_accountbookstype").getString("number");

        return String.format(
                ResManager.loadKDString("编码为 %1$s 的组织在编码为 %2$s 的账簿类型下存在%3$s，请删除已存在的方案后删除账簿。",
                        "GLAccountBookDeleteValidator_5", "fi-gl-opplugin", new Object[0]),
                orgNumber, bookTypeNumber, localName);
    }

    private void validatorInitBalance(ExtendedDataEntity dataEntity, long orgid, long booktype, boolean isEndInit) {
        QFilter orgQF = new QFilter("org", QCP.equals, orgid);
        QFilter booktypeQF = new QFilter("booktype", QCP.equals, booktype);

        // The query always runs, but the isendinit flag alone blocks deletion even when no
        // initial-balance rows exist.
        if (QueryServiceHelper.exists("gl_initbalance", new QFilter[] {orgQF, booktypeQF}) || isEndInit) {
            String msg = ResManager.loadKDString("存在科目余额初始化数据 或 结束了科目余额初始化，不能删除账簿。",
                    "GLAccountBookDeleteValidator_3", "fi-gl-opplugin", new Object[0]);
            addMessage(dataEntity, msg, ErrorLevel.Error);
        }
    }

    private void validatorCashBalance(ExtendedDataEntity dataEntity, long orgid, long booktype, boolean isInitCash) {
        QFilter orgQF = new QFilter("org", QCP.equals, orgid);
        QFilter booktypeQF = new QFilter("booktype", QCP.equals, booktype);
        
        // Same rule as the initial-balance check, using GL_CASHBALANCE and the book's
        // isendinitcashflow flag.
        if (QueryServiceHelper.exists(GL_CASHBALANCE, new QFilter[] {orgQF, booktypeQF}) || isInitCash) {
            String msg = ResManager.loadKDString("存在现金流量初始化数据 或 结束了现金流量初始化，不能删除账簿。",
                    "GLAccountBookDeleteValidator_4", "fi-gl-opplugin", new Object[0]);
            addMessage(dataEntity, msg, ErrorLevel.Error);
        }
    }

    private void validatorACBalance(ExtendedDataEntity dataEntity, long orgid, long booktype) {
        QFilter orgQF = new QFilter("org", QCP.equals, orgid);
        QFilter booktypeQF = new QFilter("booktype", QCP.equals, booktype);

        // Both queries run before the test, and a row in either gl_initacccurrent or
        // gl_reci_init_state blocks the deletion with the same message.
        boolean initExist = QueryServiceHelper.exists(GL_INITACCCURRENT, new QFilter[] {orgQF, booktypeQF});
        boolean stateExist = QueryServiceHelper.exists(GL_RECI_INIT_STATE, new QFilter[] {orgQF, booktypeQF});
        if (initExist || stateExist) {
            // 存在往来初始化数据，不能删除账簿。
            String msg = ResManager.loadKDString("存在往来初始化数据，不能删除账簿。",
                    "GLAccountBookDeleteValidator_2", "fi-gl-opplugin", new Object[0]);
            addMessage(dataEntity, msg, ErrorLevel.Error);
        }
    }

    /**
     * Pairs an entity with the name of its org property and its book-type property, so validateRef
     * can build one filter pair for any entity.
     */
    protected static class EntityOrgAcctTypeTriple {
        private final String entityProp;
        private final String orgProp;
        private final String bookTypeProp;

        public EntityOrgAcctTypeTriple(String entityProp, String orgProp, String bookTypeProp) {
            this.entityProp = entityProp;
            this.orgProp = orgProp;
            this.bookTypeProp = bookTypeProp;
        }

        /**
         * Defaults the org property to "org"; only entities whose org field has another name, such
         * as "createorg" on ai_vchtemplate, need the three-argument form.
         */
        public EntityOrgAcctTypeTriple(String entityProp, String bookTypeProp) {
            this.entityProp = entityProp;
            this.orgProp = "org";
            this.bookTypeProp = bookTypeProp;
        }
    }
}
