-- Opening balances and opening cash flows (see README and the opening-balance tests). Book 1 of
-- org 1 is still initialising (cash flow from 2024-02); book 2 of org 2 has ended initialisation.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG1', 'Org one'), (2, 'ORG2', 'Org two');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, 'MAIN', 'Main book');
insert into t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber) values
  (202401, '2024-01', '2024-01', 2024, 1), (202402, '2024-02', '2024-02', 2024, 2);
insert into t_bd_currency (fid, fnumber, fname) values (1, 'CNY', 'Yuan'), (2, 'USD', 'Dollar');
insert into t_bd_accounttable (fid, fnumber, fname) values (1, 'T1', 'Chart 1');
insert into t_bd_account (fid, fnumber, fname, fmasterid, faccounttableid) values
  (1002, '1002', 'Bank', 1002, 1), (6001, '6001', 'Revenue', 6001, 1);
insert into t_gl_accountbook (fid, fnumber, forgid, fbooktypeid, faccounttableid, fbasecurrencyid, fstartperiodid, fcurperiodid, fcashinitperiodid, fisbizunit, fisendinit) values
  (1, 'B1', 1, 1, 1, 1, 202402, 202402, 202402, '1', '0'),
  (2, 'B2', 2, 1, 1, 1, 202402, 202402, 202402, '1', '1');
insert into t_gl_cashflowitem (fid, fnumber, fname, fmasterid, fisleaf, ftype, fdirection) values
  (11, 'CF11', 'Sales receipts', 11, '1', '1', 'i'), (12, 'CF12', 'Wages paid', 12, '1', '1', 'o'),
  (13, 'CF13', 'Taxes paid', 13, '1', '1', 'o');
-- Opening balances: 101 is stored; 201 (same combination as 101) and 202 are entered as new rows;
-- 103 is a stored row and 105 a marker of a deleted one, both to delete; 107 and 108 of org 2
-- come after its book ended initialisation.
insert into t_gl_initbalance (fid, forgid, fbooktypeid, faccounttableid, faccountid, fcurrencyid, fcurlocalid, fisdeleted, fbegindebitfor, fbegindebitlocal, fbegincreditlocal) values
  (101, 1, 1, 1, 1002, 1, 1, '0', 100, 100, 0),
  (201, 1, 1, 1, 1002, 1, 1, '0', 500, 500, 0),
  (202, 1, 1, 1, 6001, 1, 1, '0', 0, 0, 500),
  (103, 1, 1, 1, 1002, 2, 1, '0', 10, 70, 0),
  (105, 1, 1, 1, 6001, 2, 1, '1', 0, 0, 0),
  (107, 2, 1, 1, 1002, 1, 1, '0', 300, 300, 0),
  (108, 2, 1, 1, 6001, 1, 1, '0', 0, 0, 300);
-- Opening cash flows: 301 is stored; 311 (same item as 301, in dollars) and 312 (in yuan) are
-- entered; 321 and 322 are one import with another item twice.
insert into t_gl_initcashflow (fid, forgid, fbooktypeid, fcfitemid, foricurrencyid, fcurrencyid, fyearamount, fyearamountfor) values
  (301, 1, 1, 11, 0, 1, 50, 0),
  (311, 1, 1, 11, 2, 0, 80, 12),
  (312, 1, 1, 12, 1, 0, 40, 0),
  (321, 1, 1, 13, 0, 1, 60, 0),
  (322, 1, 1, 13, 0, 1, 65, 0);
