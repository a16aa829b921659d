-- The vouchers of vouchers.sql, and the book designating cash flow from 2024-01: V1's revenue
-- entry carries the main cash-flow item CF01; V7 debits the account-current (accheck) account 1221,
-- customer 5 (assist group 31), and credits revenue (see README and the submit tests).
RUNSCRIPT FROM 'src/test/resources/vouchers.sql';
update t_gl_accountbook set fcashinitperiodid = 202401;
insert into t_gl_cashflowitem (fid, fnumber, fname, fmasterid, fdirection, fisdealactivity, fenable, fisleaf) values
  (11, 'CF01', 'Sales receipts', 11, 'i', '1', '1', '1');
update t_gl_voucherentry set fmaincfitemid = 11, fmaincfamount = 100 where fentryid = 2;
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield) values (21, 'CUST', 'Customer', 'f0001');
insert into t_bd_account (fid, fnumber, fname, fmasterid, faccounttableid, faccounttypeid, fdc, fisleaf, fismanual, fisassist, faccheck, facctcurrency, fenable) values
  (1221, '1221', 'Other receivables', 1221, 1, 1, '1', '1', '1', '1', '1', 'allcurrency', '1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid) values (1, 1221, 1, 21);
insert into t_gl_assist (fid, fvalue, fassvals) values (31, '{"f0001":5}', '{"f0001":5}');
insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid, fbookeddate, fbizdate) values
  (1007, 'V7', 'A', 1, 1, 1, 202402, 1, '2024-02-14', '2024-02-14');
insert into t_gl_voucherentry (fentryid, fid, fseq, fdescription, faccountid, fassgrpid, fexpiredate, fcurrencyid, flocaldebit, foriginaldebit, flocalcredit, foriginalcredit) values
  (11, 1007, 1, 'credit sale', 1221, 31, '2024-05-14', 1, 80, 80, 0, 0),
  (12, 1007, 2, 'credit sale', 6001, 0, null, 1, 0, 0, 80, 80);
