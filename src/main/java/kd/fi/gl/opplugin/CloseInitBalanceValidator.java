/*
 * Checks books before their balance initialisation ends: the book is enabled, has not ended it
 * already, and its opening balances (gl_initbalance rows not marked deleted) balance in local
 * currency: the begin debits equal the begin credits, and the debits of the year so far equal its
 * credits.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.AccountBook;

public class CloseInitBalanceValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each book gets at most one message, checked in this order: disabled, already ended, then
        // unbalanced.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            if (!book.getBoolean("enable")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("账簿已禁用，不能结束初始化。", "CloseInitBalanceValidator_0", "fi-gl-opplugin"));
            } else if (book.getBoolean("isendinit")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已结束初始化，不能重复执行。", "CloseInitBalanceValidator_1", "fi-gl-opplugin"));
            } else {
                // The four totals line up by index with fields. With no rows they all stay zero
                // and the book passes.
                BigDecimal[] sums = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                String[] fields = {"begindebitlocal", "begincreditlocal", "yeardebitlocal", "yearcreditlocal"};
                // All of the book's org and book-type rows that are not marked deleted are summed
                // together in local currency.
                for (DynamicObject row : QueryServiceHelper.query("gl_initbalance", String.join(",", fields), new QFilter[] {
                        new QFilter("org", "=", book.getLong(AccountBook.id_("org"))),
                        new QFilter("booktype", "=", book.getLong(AccountBook.id_("bookstype"))), new QFilter("isdeleted", "=", false)})) {
                    for (int i = 0; i < fields.length; i++) {
                        BigDecimal v = row.getBigDecimal(fields[i]);
                        // A null amount leaves its total unchanged, as if it were zero.
                        sums[i] = v == null ? sums[i] : sums[i].add(v);
                    }
                }
                // The begin balances are checked first. For example, begin debits 500 and credits
                // 480 give the first message, and the year totals are then not checked.
                if (sums[0].compareTo(sums[1]) != 0) {
                    // stripTrailingZeros with toPlainString prints 500.00 as 500 and never uses
                    // exponent notation.
                    addErrorMessage(dataEntity, ResManager.loadKDString("期初余额试算不平衡：借方%1$s，贷方%2$s，不能结束初始化。",
                            "CloseInitBalanceValidator_2", "fi-gl-opplugin", sums[0].stripTrailingZeros().toPlainString(),
                            sums[1].stripTrailingZeros().toPlainString()));
                } else if (sums[2].compareTo(sums[3]) != 0) {
                    // Reached only when the begin totals are equal, so a book fails on at most one
                    // of the two balance checks.
                    addErrorMessage(dataEntity, ResManager.loadKDString("本年累计发生额试算不平衡：借方%1$s，贷方%2$s，不能结束初始化。",
                            "CloseInitBalanceValidator_3", "fi-gl-opplugin", sums[2].stripTrailingZeros().toPlainString(),
                            sums[3].stripTrailingZeros().toPlainString()));
                }
            }
        }
    }
}
