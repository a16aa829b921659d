/*
 * Extends the notice check to vouchers linked by effective reversal relations. Notices are grouped
 * by the reversed voucher together with every voucher reversing it, and each group goes through
 * the single and multiple self checks together. In semi-automatic mode, unchecked notices on
 * linked vouchers outside the current set are first loaded and added to the ready list, so each
 * group can be checked in full.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.checkstatus.checkinfo.ACNoticeEntity;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.CFNoticeEntity;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.util.QFBuilder;

public class VoucherAgainstCheckLogicUnit extends AbstractNoticeCheckLogicUnit {

    @Override
    protected void excute(NoticeCheckContext checkContext) {
        List<AbstractNotice> readyCheckDatas = checkContext.getReadyCheckDatas();
        List<Long> voucherIds = readyCheckDatas.stream().map(AbstractNotice::getVoucherId).collect(Collectors.toList());

        // Matching on either column catches relations where a ready voucher is the reversing one
        // or the reversed one.
        QFilter srcFilter = new QFilter("srcentity", "in", voucherIds);
        QFilter tagFilter = new QFilter("targentity", "in", voucherIds);
        QFilter effectFilter = new QFilter("iseffective", "=", true);

        Map<Long, List<Long>> src2tag = new HashMap<>(voucherIds.size());
        // 冲销关联的凭证id
        List<Long> againstVoucherIds = new ArrayList<>(readyCheckDatas.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_reverserelation",
            "srcentity,targentity", new QFilter[]{srcFilter.or(tagFilter), effectFilter}, "srcentity")) {
            for (Row row : ds) {
                Long src = row.getLong("srcentity");
                Long tag = row.getLong("targentity");
                // 原凭证和被冲凭证处理
                src2tag.compute(tag, (k, v) -> {
                    if (null == v) {
                        v = new ArrayList<>();
                    }
                    v.add(src);
                    return v;
                });
                if ("checktype_semi_auto".equals(checkContext.getCheckType())) {
                    againstVoucherIds.add(tag);
                    againstVoucherIds.add(src);
                }
            }
        }

        // 半自动检查时，剔除已有凭证id，补充冲销凭证的待检查通知单
        if ("checktype_semi_auto".equals(checkContext.getCheckType())) {
            // removeAll drops every id already among the ready vouchers, leaving only linked
            // vouchers to fetch; ready voucher 1 with relation (2→1) goes from [1, 2] to [2].
            againstVoucherIds.removeAll(voucherIds);

            // 查询冲销凭证下未检查的通知单
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("voucher", "in", againstVoucherIds);
            // Only notices with checkstatus 0 are fetched, so already checked notices on linked
            // vouchers are not added.
            qfBuilder.add("checkstatus", "=", "0");
            List<Object> noticeIds = QueryServiceHelper.queryPrimaryKeys(checkContext.getEntityName(), qfBuilder.toArray(), null, -1);
            // 获取数据库待检查信息
            DynamicObject[] noticeDynObjs = BusinessDataServiceHelper.load(noticeIds.toArray(),
                EntityMetadataCache.getDataEntityType(checkContext.getEntityName()));

            // Wraps as ACNoticeEntity for gl_acnotice and as CFNoticeEntity for any other entity
            // name.
            List<AbstractNotice> againstReadyCheckDatas = Stream.of(noticeDynObjs)
                .map(x -> Objects.equals("gl_acnotice", checkContext.getEntityName()) ?
                    new ACNoticeEntity(x) : new CFNoticeEntity(x)).collect(Collectors.toList());
            // 补充冲销凭证的通知单
            readyCheckDatas.addAll(againstReadyCheckDatas);
        }

        src2tag.forEach((k, v) -> {
            // 加入被冲凭证本身
            v.add(k);
            List<AbstractNotice> checkDatas = readyCheckDatas.stream().filter(x-> v.contains(x.getVoucherId())).collect(Collectors.toList());
            singleSelfCheck(checkDatas);
            mulSelfOriCheck(checkDatas);
            mulSelfLocCheck(checkDatas);
        });
    }

}
