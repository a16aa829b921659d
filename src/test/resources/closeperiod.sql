-- Closing and reopening a period (see README and the close-period tests): the book of vouchers.sql
-- (ORG1, current period 2024-02) and ORG2's book, both with submitted vouchers of 2024-02 whose
-- balance and cash-flow logs are not folded into balances yet.
RUNSCRIPT FROM 'src/test/resources/vouchers.sql';
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values
  (202403, '2024-03', '2024-03', 1, 2024, 3, '2024-03-01', '2024-03-31');
insert into t_org_org (fid, fnumber, fname) values (2, 'ORG2', 'Org two');
insert into t_gl_accountbook (fid, fnumber, fname, forgid, fbooktypeid, faccounttableid, fperiodtypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fdefaultvouchertypeid, fismainbook, fenable) values
  (2, 'B2', 'Book two', 2, 1, 1, 1, 1, 202401, 202402, 1, '1', '1');
-- Book 1 ended cash-flow and reciprocal-account initialisation in 2024-03.
update t_gl_accountbook set fcashinitperiodid = 202403, fisendinitcashflow = '1' where fid = 1;
insert into t_gl_reci_init_state (fid, forgid, fbooktypeid, faccounttableid, faccountid, fendinitperiodid, fisendinit) values
  (1, 1, 1, 1, 1002, 202403, '1');
insert into t_gl_cashflowitem (fid, fnumber, fname, fmasterid, fdirection, fisdealactivity, fenable, fisleaf) values
  (11, 'CF01', 'Sales receipts', 11, 'i', '1', '1', '1');
update t_bd_accountbookstype set faccounttype = '1' where fid = 1;
update t_gl_voucher set fbillstatus = 'B' where fid in (1001, 1002);
insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid, fbookeddate, fbizdate) values
  (1007, 'V7', 'B', 2, 2, 1, 202402, 1, '2024-02-20', '2024-02-20');
insert into t_gl_voucherentry (fentryid, fid, fseq, fdescription, faccountid, fcurrencyid, flocaldebit, foriginaldebit, flocalcredit, foriginalcredit) values
  (11, 1007, 1, 'sale', 1002, 1, 40, 40, 0, 0),
  (12, 1007, 2, 'sale', 6001, 1, 0, 0, 40, 40);
-- The vouchers' logs, not calculated; book 1's bank account already has a balance from 2024-01.
insert into t_gl_balance_log (fid, fvoucherid, forgid, fbooktypeid, fperiodid, faccountid, faccounttableid, fcurrencyid, fdebitfor, fcreditfor, fdebitlocal, fcreditlocal, fcount, foperation, fcalculated) values
  (1, 1001, 1, 1, 202402, 1002, 1, 1, 100, 0, 100, 0, 1, 'submit', '0'),
  (2, 1001, 1, 1, 202402, 6001, 1, 1, 0, 100, 0, 100, 1, 'submit', '0'),
  (3, 1002, 1, 1, 202402, 6001, 1, 1, 250, 0, 250, 0, 1, 'submit', '0'),
  (4, 1002, 1, 1, 202402, 1002, 1, 1, 0, 250, 0, 250, 1, 'submit', '0'),
  (5, 1007, 2, 1, 202402, 1002, 1, 1, 40, 0, 40, 0, 1, 'submit', '0'),
  (6, 1007, 2, 1, 202402, 6001, 1, 1, 0, 40, 0, 40, 1, 'submit', '0');
insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fdebitfor, fdebitlocal, fendfor, fendlocal, fcount) values
  (1, 1, 1, 202401, 999999999999, 1002, 1, 1, 500, 500, 500, 500, 1);
insert into t_gl_cashflow_log (fid, fvoucherid, fvchentryid, forgid, fbooktypeid, fperiodid, fcfitemid, fcurrencyid, foricurrencyid, faccountid, famount, famountfor, fcount, foperation, fcalculated) values
  (1, 1001, 2, 1, 1, 202402, 11, 1, 1, 6001, 100, 100, 1, 'submit', '0'),
  (2, 1007, 12, 2, 1, 202402, 11, 1, 1, 6001, 40, 40, 1, 'submit', '0');
-- A calculated and an open government-difference balance log of book 1 in 2024-02.
insert into t_gl_govdiffbal_log (fid, forgid, fbooktypeid, fperiodid, fcalculated) values (1, 1, 1, 202402, '1'), (2, 1, 1, 202402, '0');
-- In multi-tenant mode this tenant ('host') is the main one and ORG2's books are kept by the linked tenant sub1.
insert into t_bos_ctsytenant (fid, ftenantid, faccountid, fname, fismain, forgid) values
  (1, 'host', '1', 'Main tenant', '1', 0), (2, 'sub1', '2', 'Sub tenant one', '0', 2);
