/*
 * The net amount that one voucher's entries move on one balance dimension (account number,
 * assist group and currency), with the voucher, the 1-based positions of those entries and the
 * deficit checks ("checkdeficit", "currentdeficit") that apply to the account.
 */
package kd.fi.gl.vo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public class CurAccountBalance {
    private long org;
    private String accNumber;
    private long assgrp;
    private long currency;
    private ExtendedDataEntity entity;
    private BigDecimal amount;
    private List<Integer> indexs;
    private Set<String> type;

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public String getAccNumber() {
        return accNumber;
    }

    public void setAccNumber(String accNumber) {
        this.accNumber = accNumber;
    }

    public void setAssgrp(long assgrp) {
        this.assgrp = assgrp;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public ExtendedDataEntity getEntity() {
        return entity;
    }

    public void setEntity(ExtendedDataEntity entity) {
        this.entity = entity;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public List<Integer> getIndexs() {
        return indexs;
    }

    public void setIndexs(List<Integer> indexs) {
        this.indexs = indexs;
    }

    public Set<String> getType() {
        return type;
    }

    public void setType(Set<String> type) {
        this.type = type;
    }
}
