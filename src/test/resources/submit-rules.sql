-- The submit pipeline's rules, on top of vouchers.sql: more accounts, two controlled voucher types,
-- a cash-flow item and vouchers 2001-2010 (all saved, status A, period 2024-02).
insert into t_bd_account (fid, fnumber, fname, fmasterid, faccounttableid, faccounttypeid, fdc, fisleaf, fismanual, fisbank, faccheck, facctcurrency, fenable) values
  (1100, '1100', 'Receivables', 1100, 1, 1, '1', '0', '1', '0', '0', 'allcurrency', '1'),
  (1122, '1122', 'Receivable', 1122, 1, 1, '1', '1', '1', '0', '0', 'allcurrency', '1'),
  (2202, '2202', 'Payable', 2202, 1, 1, '-1', '1', '1', '0', '1', 'allcurrency', '1');
-- LM may not have several debits and several credits; CT must have 1002 on its debit side.
insert into t_gl_vouchertype (fid, fnumber, fname, fmasterid, fislimitmultdc) values (2, 'LM', 'Limited', 2, '1'), (3, 'CT', 'Controlled', 3, '0');
insert into t_gl_controlinformation (fid, forgid, fvouchertypeid, faccounttableid) values (1, 1, 3, 1);
insert into t_gl_ctrl_debitmust (fpkid, fid, fbasedataid) values (1, 1, 1002);
insert into t_gl_cashflowitem (fid, fnumber, fname, fmasterid, fisleaf, ftype, fdirection, fenable) values (1, 'CF01', 'Sales receipts', 1, '1', '0', 'i', '1');
update t_gl_accountbook set fcashinitperiodid = 202401;
-- 2001 balances; 2002 does not; 2003 has an entry without an account, 2004 a non-leaf account;
-- 2005 and 2006 break their types' rules; 2007 has a main cash-flow amount without an item, 2008
-- an item on a voucher without a cash account; 2009 credits the bank, 2010 debits the payable;
-- 2011 reverses a voucher that does not exist; 2012 and 2013 credit the bank like 2009.
insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid, floccurrency, fbookeddate, fbizdate) values
  (2001, 'S1', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2002, 'S2', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2003, 'S3', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2004, 'S4', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2005, 'S5', 'A', 1, 1, 1, 202402, 2, 1, '2024-02-10', '2024-02-10'),
  (2006, 'S6', 'A', 1, 1, 1, 202402, 3, 1, '2024-02-10', '2024-02-10'),
  (2007, 'S7', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2008, 'S8', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2009, 'S9', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2010, 'S10', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2011, 'S11', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2012, 'S12', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10'),
  (2013, 'S13', 'A', 1, 1, 1, 202402, 1, 1, '2024-02-10', '2024-02-10');
update t_gl_voucher set fisreverse = '1', fsourcebill = 9999 where fid = 2011;
insert into t_gl_voucherentry (fentryid, fid, fseq, fdescription, faccountid, fcurrencyid, fentrydc, flocaldebit, foriginaldebit, flocalcredit, foriginalcredit, fmaincfitemid, fmaincfamount, fassgrpid, fmaincfassgrpid, fsuppcfitemid) values
  (201, 2001, 1, 'sale', 1002, 1, '1', 100, 100, 0, 0, 0, 0, 0, 0, 0),
  (202, 2001, 2, 'sale', 6001, 1, '-1', 0, 0, 100, 100, 0, 0, 0, 0, 0),
  (203, 2002, 1, 'sale', 1002, 1, '1', 100, 100, 0, 0, 0, 0, 0, 0, 0),
  (204, 2002, 2, 'sale', 6001, 1, '-1', 0, 0, 90, 90, 0, 0, 0, 0, 0),
  (205, 2003, 1, 'fee', 0, 1, '1', 30, 30, 0, 0, 0, 0, 0, 0, 0),
  (206, 2003, 2, 'fee', 1002, 1, '-1', 0, 0, 30, 30, 0, 0, 0, 0, 0),
  (207, 2004, 1, 'fee', 1100, 1, '1', 30, 30, 0, 0, 0, 0, 0, 0, 0),
  (208, 2004, 2, 'fee', 6001, 1, '-1', 0, 0, 30, 30, 0, 0, 0, 0, 0),
  (209, 2005, 1, 'mix', 1002, 1, '1', 10, 10, 0, 0, 0, 0, 0, 0, 0),
  (210, 2005, 2, 'mix', 1122, 1, '1', 10, 10, 0, 0, 0, 0, 0, 0, 0),
  (211, 2005, 3, 'mix', 6001, 1, '-1', 0, 0, 10, 10, 0, 0, 0, 0, 0),
  (212, 2005, 4, 'mix', 2202, 1, '-1', 0, 0, 10, 10, 0, 0, 0, 0, 0),
  (213, 2006, 1, 'credit sale', 1122, 1, '1', 40, 40, 0, 0, 0, 0, 0, 0, 0),
  (214, 2006, 2, 'credit sale', 6001, 1, '-1', 0, 0, 40, 40, 0, 0, 0, 0, 0),
  (215, 2007, 1, 'sale', 1002, 1, '1', 50, 50, 0, 0, 0, 50, 0, 0, 0),
  (216, 2007, 2, 'sale', 6001, 1, '-1', 0, 0, 50, 50, 0, 0, 0, 0, 0),
  (217, 2008, 1, 'credit sale', 1122, 1, '1', 60, 60, 0, 0, 1, 60, 0, 0, 0),
  (218, 2008, 2, 'credit sale', 6001, 1, '-1', 0, 0, 60, 60, 0, 0, 0, 0, 0),
  (219, 2009, 1, 'refund', 6001, 1, '1', 500, 500, 0, 0, 0, 0, 0, 0, 0),
  (220, 2009, 2, 'refund', 1002, 1, '-1', 0, 0, 500, 500, 0, 0, 0, 0, 0),
  (221, 2010, 1, 'settle', 2202, 1, '1', 300, 300, 0, 0, 0, 0, 0, 0, 0),
  (222, 2010, 2, 'settle', 6001, 1, '-1', 0, 0, 300, 300, 0, 0, 0, 0, 0),
  (223, 2011, 1, 'undo', 6001, 1, '1', 100, 100, 0, 0, 0, 0, 0, 0, 0),
  (224, 2011, 2, 'undo', 1002, 1, '-1', 0, 0, 100, 100, 0, 0, 0, 0, 0),
  (225, 2012, 1, 'refund', 6001, 1, '1', 500, 500, 0, 0, 0, 0, 0, 0, 0),
  (226, 2012, 2, 'refund', 1002, 1, '-1', 0, 0, 500, 500, 0, 0, 0, 0, 0),
  (227, 2013, 1, 'refund', 6001, 1, '1', 500, 500, 0, 0, 0, 0, 0, 0, 0),
  (228, 2013, 2, 'refund', 1002, 1, '-1', 0, 0, 500, 500, 0, 0, 0, 0, 0);
