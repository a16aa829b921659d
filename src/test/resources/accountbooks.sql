-- Account books to add and delete (see README and the account-book tests). Orgs 1-3 are leaves
-- of the accounting system's main view, org 4 is not.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG1', 'Org one'), (2, 'ORG2', 'Org two'), (3, 'ORG3', 'Org three'), (4, 'GRP', 'Group');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, 'MAIN', 'Main book'), (2, 'SUB', 'Second book');
insert into t_bd_accountingsys (fid, fnumber, fname) values (1, 'AS1', 'Accounting system');
insert into t_bd_accountingsysviewsch (fid, faccountingsysid, fismainview) values (1, 1, '1');
insert into t_org_structure (fid, fviewid, forgid, fisleaf) values (1, 1, 1, '1'), (2, 1, 2, '1'), (3, 1, 3, '1'), (4, 1, 4, '0');
insert into t_bd_periodtype (fid, fnumber, fname) values (1, 'NATURAL', 'Natural year');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values
  (202401, '2024-01', '2024-01', 1, 2024, 1, '2024-01-01', '2024-01-31'),
  (202402, '2024-02', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_currency (fid, fnumber, fname) values (1, 'CNY', 'Yuan');
insert into t_bd_accounttable (fid, fnumber, fname) values (1, 'T1', 'Chart 1');
insert into t_gl_vouchertype (fid, fnumber, fname, fmasterid) values (1, 'JI', 'General', 1);
-- The local currency kept in a book's basecurrency, not in use yet.
insert into t_bd_localcurrencyconfig (fid, fnumber, fentityid, fcurrencyfield, fenable) values (1, 'LC1', 'gl_accountbook', 'basecurrency', '0');
insert into t_meta_entityobject (fid, fnumber, fname) values ('bos_org', 'bos_org', 'Org'), ('bos_user', 'bos_user', 'User'), ('bd_currency', 'bd_currency', 'Currency');
insert into t_bd_commonassist (fid, fnumber, fname, fvaluetype, fvaluesourceid) values
  (1, 'CA1', 'Org', '1', 'bos_org'), (2, 'CA2', 'User', '1', 'bos_user'), (3, 'CA3', 'Currency', '1', 'bd_currency');
-- 1: ORG1's stored book, with balances and cash flow; 11: a book (no number) chosen for ORG2 and GRP;
-- 12: ORG2's book with three common dimensions; 13: ORG3's book without data; 14: ORG3's book with opening balances.
insert into t_gl_accountbook (fid, fnumber, fname, fmasterid, forgid, fbooktypeid, faccountingsysid, faccounttableid, fperiodtypeid, fbasecurrencyid,
    fstartperiodid, fcurperiodid, fdefaultvouchertypeid, fisbizunit) values
  (1, 'B1', 'Book one', 1, 1, 1, 1, 1, 1, 1, 202401, 202401, 1, '1'),
  (11, '', 'Second books', 11, 0, 2, 1, 1, 1, 1, 202401, 202401, 1, '0'),
  (12, 'B12', 'Book twelve', 12, 2, 1, 1, 1, 1, 1, 202401, 202401, 1, '1'),
  (13, 'B13', 'Book thirteen', 13, 3, 2, 1, 1, 1, 1, 202401, 202401, 1, '1'),
  (14, 'B14', 'Book fourteen', 14, 3, 1, 1, 1, 1, 1, 202401, 202401, 1, '1');
insert into t_gl_accountbook_org (fpkid, fid, fbasedataid) values (1, 11, 2), (2, 11, 4);
insert into t_bd_accountbooks_cae (fentryid, fid, fseq, fcomassistid, fisrequire) values (1, 12, 1, 1, '1'), (2, 12, 2, 2, '1'), (3, 12, 3, 3, '1');
insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid) values (1, 1, 1, 202401);
insert into t_gl_cashflow (fid, forgid, fbooktypeid, fperiodid, fendperiodid, famount) values (1, 1, 1, 202401, 202401, 10);
insert into t_gl_initbalance (fid, forgid, fbooktypeid) values (1, 3, 1);
