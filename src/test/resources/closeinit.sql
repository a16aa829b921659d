-- Ending and undoing initialisation (see README and the close-init tests): the book of org 1 of
-- voucher-submit.sql (start 2024-01, current 2024-02) with opening balances, and the books of
-- orgs 2 and 4 (balanced opening balances) and org 3 (unbalanced), still initialising in 2024-01.
-- The bank account 1002 of orgs 2 and 4 rose by 50 in the year before: org 2's opening cash flows
-- (receipts 70, wages 20) say the same, org 4's (receipts 70) do not.
RUNSCRIPT FROM 'src/test/resources/voucher-submit.sql';
insert into t_org_org (fid, fnumber, fname) values (2, 'ORG2', 'Org two'), (3, 'ORG3', 'Org three'), (4, 'ORG4', 'Org four');
insert into t_gl_accountbook (fid, fnumber, fname, forgid, fbooktypeid, faccounttableid, fperiodtypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fcashinitperiodid, fismainbook, fenable, fisendinit) values
  (2, 'B2', 'Book two', 2, 1, 1, 1, 1, 202401, 202401, 202401, '1', '1', '0'),
  (3, 'B3', 'Book three', 3, 1, 1, 1, 1, 202401, 202401, 202401, '1', '1', '0'),
  (4, 'B4', 'Book four', 4, 1, 1, 1, 1, 202401, 202401, 202401, '1', '1', '0');
insert into t_gl_initbalance (fid, forgid, fbooktypeid, faccounttableid, faccountid, fcurrencyid, fisdeleted, fbegindebitfor, fbegindebitlocal, fbegincreditfor, fbegincreditlocal, fyeardebitlocal, fyearcreditlocal) values
  (401, 1, 1, 1, 1002, 1, '0', 50, 50, 0, 0, 0, 0),
  (402, 1, 1, 1, 6001, 1, '0', 0, 0, 50, 50, 0, 0),
  (411, 2, 1, 1, 1002, 1, '0', 300, 300, 0, 0, 80, 30),
  (412, 2, 1, 1, 6001, 1, '0', 0, 0, 300, 300, 30, 80),
  (421, 3, 1, 1, 1002, 1, '0', 300, 300, 0, 0, 0, 0),
  (422, 3, 1, 1, 6001, 1, '0', 0, 0, 200, 200, 0, 0),
  (441, 4, 1, 1, 1002, 1, '0', 300, 300, 0, 0, 80, 30),
  (442, 4, 1, 1, 6001, 1, '0', 0, 0, 300, 300, 30, 80);
update t_gl_cashflowitem set ftype = '1' where fid = 11;
insert into t_gl_cashflowitem (fid, fnumber, fname, fmasterid, fdirection, ftype, fenable, fisleaf) values
  (12, 'CF02', 'Wages paid', 12, 'o', '1', '1', '1');
insert into t_gl_initcashflow (fid, forgid, fbooktypeid, fcfitemid, foricurrencyid, fcurrencyid, fyearamount, fyearamountfor, ftabdelete) values
  (511, 2, 1, 11, 1, 1, 70, 70, '0'),
  (512, 2, 1, 12, 1, 1, 20, 20, '0'),
  (541, 4, 1, 11, 1, 1, 70, 70, '0');
-- Reciprocal (account-current) initialisation of org 2: the opening items of the bank account
-- (200 and 100) and of the revenue account (-300) match their opening balances; 601 and 602 end
-- it in the current period 2024-01, 603 names 2024-02.
update t_bd_account set fstartdate = '1900-01-01', fenddate = '2100-12-31';
insert into t_gl_initacccurrent (fid, forgid, fbooktypeid, faccountid, fbusinessnum, famount) values
  (701, 2, 1, 1002, 'BN1', 200), (702, 2, 1, 1002, 'BN2', 100), (703, 2, 1, 6001, 'BN3', -300);
insert into t_gl_reciprocalinit (fid, faccountid, fperiodid) values (601, 1002, 202401), (602, 6001, 202401), (603, 1002, 202402);
