-- Budget-voucher differences, difference-item mappings and notice checks (see README and the tests
-- of kd.fi.gl.govt and kd.fi.gl.checkstatus). The vouchers of voucher-submit.sql, their book a budget book.
RUNSCRIPT FROM 'src/test/resources/voucher-submit.sql';
update t_gl_accountbook set fisbudget = '1';
update t_gl_voucher set floccurrency = 1;
-- Difference designs: V1's revenue entry as it stands; V2's refund entry was 200 at design, now 250.
insert into t_gl_voucherdiff (fid, fvoucher, fentry, faccount, famount) values
  (1, 1001, 2, 6001, -100),
  (2, 1002, 3, 6001, 200);
-- Difference items (difftype: 1 income not budget revenue, 3 budget expenditure not expense,
-- 4 expense not budget expenditure) and accounts (pltype 1 income, 2 expense).
insert into t_gl_diffitemgroup (fid, fnumber, fname, fdifftype) values
  (1, 'D1', 'Income not budget revenue', '1'), (3, 'D3', 'Budget expenditure not expense', '3'),
  (4, 'D4', 'Expense not budget expenditure', '4');
insert into t_bd_accounttype (fid, fnumber, fname, faccounttype) values (12, 'BEXP', 'Budget expenditure', 'B');
update t_bd_account set fpltype = '1' where fid = 6001;
insert into t_bd_account (fid, fnumber, fname, fmasterid, faccounttableid, faccounttypeid, fdc, fisleaf, fpltype, fenable) values
  (1122, '1122', 'Receivable', 1122, 1, 1, '1', '1', ' ', '1'),
  (2201, '2201', 'Payable', 2201, 1, 1, '-1', '1', ' ', '1'),
  (5001, '5001', 'Expense', 5001, 1, 4, '1', '1', '2', '1'),
  (7201, '7201', 'Budget expenditure', 7201, 1, 12, '1', '1', ' ', '1');
-- 11 is stored; 21 and 22 are good; 23's check account is the bank; 24 repeats 21; 25 repeats 11;
-- 26 checks a profit-and-loss account and records an expense difference on the revenue account.
insert into t_gl_diffitemmapping (fid, fgroupid, fcheckaccid, fdiffaccid) values
  (11, 1, 1122, 6001),
  (21, 4, 2201, 5001), (22, 3, 2201, 7201), (23, 1, 1002, 6001), (24, 4, 2201, 5001), (25, 1, 1122, 6001),
  (26, 4, 6001, 6001);
-- Notices from ORG1 to ORG2. Voucher 2002 reverses 2001; 2006 reverses 2004 and 2005 together;
-- 2003 is not reversed (the check reads the relations only, the vouchers are not stored).
insert into t_org_org (fid, fnumber, fname) values (2, 'ORG2', 'Org two');
insert into t_gl_reverserelation (fid, fsrcentity, ftargentity, fiseffective) values
  (1, 2001, 2002, '1'), (2, 2004, 2006, '1'), (3, 2005, 2006, '1');
insert into t_gl_acnotice (fid, fvoucherid, forgid, fsendorgid, freceiveorgid, faccountid, fcurrencyid, famount, flocalamount, fentrydc, fcheckstatus) values
  (31, 2001, 1, 1, 2, 1122, 1, 100, 100, '1', '0'),
  (32, 2002, 1, 1, 2, 1122, 1, -100, -100, '1', '0'),
  (33, 2003, 1, 1, 2, 1122, 1, 50, 50, '1', '0');
-- ORG7's notices: voucher 2008 reverses 2007, 2009 is not reversed; schema 51 checks ORG7's notices.
insert into t_org_org (fid, fnumber, fname) values (7, 'ORG7', 'Org seven');
insert into t_gl_reverserelation (fid, fsrcentity, ftargentity, fiseffective) values (4, 2007, 2008, '1');
insert into t_gl_acnotice (fid, fvoucherid, forgid, fsendorgid, freceiveorgid, faccountid, fcurrencyid, famount, flocalamount, fentrydc, fcheckstatus) values
  (34, 2007, 7, 7, 2, 1122, 1, 70, 70, '1', '0'),
  (35, 2008, 7, 7, 2, 1122, 1, -70, -70, '1', '0'),
  (36, 2009, 7, 7, 2, 1122, 1, 30, 30, '1', '0');
insert into t_iep_intellexecschema (fid, fname) values (51, 'ORG7 notices');
insert into t_iep_intellexecschemaentry (fentryid, fid, fseq, fbussiness, ffilterfield, ffiltercp, ffiltervalue) values
  (1, 51, 1, 'gl_acnotice', 'org', '=', '7');
insert into t_gl_cfnotice (fid, fvoucherid, forgid, fsendorgid, freceiveorgid, fcfitemid, fcurrencyid, famount, flocalamount, fentrydc, fcheckstatus) values
  (41, 2004, 1, 1, 2, 11, 1, 60, 60, '1', '0'),
  (42, 2005, 1, 1, 2, 11, 1, 40, 40, '1', '0'),
  (43, 2006, 1, 1, 2, 11, 1, 100, 100, '-1', '0');
