-- Base data of one organisation's book, and vouchers to save (see README and the voucher tests).
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG1', 'Org one');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, 'MAIN', 'Main book');
insert into t_bd_periodtype (fid, fnumber, fname) values (1, 'NATURAL', 'Natural year');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values
  (202401, '2024-01', '2024-01', 1, 2024, 1, '2024-01-01', '2024-01-31'),
  (202402, '2024-02', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values (1, 'CNY', 'Yuan', 2, 4), (2, 'USD', 'Dollar', 2, 4);
insert into t_bd_accounttable (fid, fnumber, fname) values (1, 'T1', 'Chart 1');
insert into t_bd_accounttype (fid, fnumber, fname, faccounttype) values (1, 'ASSET', 'Asset', '0'), (4, 'PL', 'Profit and loss', '4');
insert into t_bd_account (fid, fnumber, fname, fmasterid, faccounttableid, faccounttypeid, fdc, fisleaf, fismanual, fisbank, facctcurrency, fenable) values
  (1002, '1002', 'Bank', 1002, 1, 1, '1', '1', '1', '1', 'allcurrency', '1'),
  (6001, '6001', 'Revenue', 6001, 1, 4, '-1', '1', '1', '0', 'allcurrency', '1');
insert into t_gl_vouchertype (fid, fnumber, fname, fmasterid) values (1, 'JI', 'General', 1);
insert into t_gl_accountbook (fid, fnumber, fname, forgid, fbooktypeid, faccounttableid, fperiodtypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fdefaultvouchertypeid, fismainbook, fenable) values
  (1, 'B1', 'Book one', 1, 1, 1, 1, 1, 202401, 202402, 1, '1', '1');
-- 1001 and 1002 are good; 1003 has no entries; 1004's first entry has no account;
-- 1005 lies in the closed period 2024-01; 1006's booked date is outside its period 2024-02.
insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid, fbookeddate, fbizdate) values
  (1001, 'V1', 'A', 1, 1, 1, 202402, 1, '2024-02-10', '2024-02-10'),
  (1002, 'V2', 'A', 1, 1, 1, 202402, 1, '2024-02-11', '2024-02-11'),
  (1003, 'V3', 'A', 1, 1, 1, 202402, 1, '2024-02-12', '2024-02-12'),
  (1004, 'V4', 'A', 1, 1, 1, 202402, 1, '2024-02-13', '2024-02-13'),
  (1005, 'V5', 'A', 1, 1, 1, 202401, 1, '2024-01-10', '2024-01-10'),
  (1006, 'V6', 'A', 1, 1, 1, 202402, 1, '2024-03-10', '2024-03-10');
insert into t_gl_voucherentry (fentryid, fid, fseq, fdescription, faccountid, fcurrencyid, flocaldebit, foriginaldebit, flocalcredit, foriginalcredit) values
  (1, 1001, 1, 'sale', 1002, 1, 100, 100, 0, 0),
  (2, 1001, 2, 'sale', 6001, 1, 0, 0, 100, 100),
  (3, 1002, 1, 'refund', 6001, 1, 250, 250, 0, 0),
  (4, 1002, 2, 'refund', 1002, 1, 0, 0, 250, 250),
  (5, 1004, 1, 'fee', 0, 1, 30, 30, 0, 0),
  (6, 1004, 2, 'fee', 1002, 1, 0, 0, 30, 30),
  (7, 1005, 1, 'closed', 1002, 1, 10, 10, 0, 0),
  (8, 1005, 2, 'closed', 6001, 1, 0, 0, 10, 10),
  (9, 1006, 1, 'late', 1002, 1, 10, 10, 0, 0),
  (10, 1006, 2, 'late', 6001, 1, 0, 0, 10, 10);
