-- Numbering vouchers by code rule (see README and VoucherCodeRuleOpTest): one organisation's book
-- (periods 2024-02 and 2024-03, the current one 2024-02) and the voucher rule of the organisation:
-- "JZ-" and four digits, a series per book and period, numbers unique in their series.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG1', 'Org one');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, 'MAIN', 'Main book');
insert into t_bd_periodtype (fid, fnumber, fname) values (1, 'NATURAL', 'Natural year');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values
  (202402, '2024-02', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29'),
  (202403, '2024-03', '2024-03', 1, 2024, 3, '2024-03-01', '2024-03-31');
insert into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values (1, 'CNY', 'Yuan', 2, 4);
insert into t_bd_accounttable (fid, fnumber, fname) values (1, 'T1', 'Chart 1');
insert into t_bd_accounttype (fid, fnumber, fname, faccounttype) values (1, 'ASSET', 'Asset', '0'), (4, 'PL', 'Profit and loss', '4');
insert into t_bd_account (fid, fnumber, fname, fmasterid, faccounttableid, faccounttypeid, fdc, fisleaf, fismanual, fisbank, facctcurrency, fenable) values
  (1002, '1002', 'Bank', 1002, 1, 1, '1', '1', '1', '1', 'allcurrency', '1'),
  (6001, '6001', 'Revenue', 6001, 1, 4, '-1', '1', '1', '0', 'allcurrency', '1');
insert into t_gl_vouchertype (fid, fnumber, fname, fmasterid) values (1, 'JI', 'General', 1);
insert into t_gl_accountbook (fid, fnumber, fname, forgid, fbooktypeid, faccounttableid, fperiodtypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fdefaultvouchertypeid, fismainbook, fenable) values
  (1, 'B1', 'Book one', 1, 1, 1, 1, 1, 202402, 202402, 1, '1', '1');
insert into t_bos_coderule (fid, fbizobject, forgid, fprefix, fgroupfields, fseriallength, fcheckunique, fonlyforsubmit) values
  (1, 'gl_voucher', 1, 'JZ-', 'book,period', 4, '1', '0');
-- 3001-3003 (2024-02) and 3004 (2024-03) have no number yet; 3005, 3006 (2024-02) and 3007 (2024-03) are stored as JZ-0009.
insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid, fbookeddate, fbizdate) values
  (3001, '', 'A', 1, 1, 1, 202402, 1, '2024-02-10', '2024-02-10'),
  (3002, '', 'A', 1, 1, 1, 202402, 1, '2024-02-11', '2024-02-11'),
  (3003, '', 'A', 1, 1, 1, 202402, 1, '2024-02-12', '2024-02-12'),
  (3004, '', 'A', 1, 1, 1, 202403, 1, '2024-03-10', '2024-03-10'),
  (3005, 'JZ-0009', 'A', 1, 1, 1, 202402, 1, '2024-02-13', '2024-02-13'),
  (3006, 'JZ-0009', 'A', 1, 1, 1, 202402, 1, '2024-02-14', '2024-02-14'),
  (3007, 'JZ-0009', 'A', 1, 1, 1, 202403, 1, '2024-03-11', '2024-03-11');
insert into t_gl_voucherentry (fentryid, fid, fseq, fdescription, faccountid, fcurrencyid, flocaldebit, foriginaldebit, flocalcredit, foriginalcredit) values
  (1, 3001, 1, 'sale', 1002, 1, 100, 100, 0, 0), (2, 3001, 2, 'sale', 6001, 1, 0, 0, 100, 100),
  (3, 3002, 1, 'sale', 1002, 1, 200, 200, 0, 0), (4, 3002, 2, 'sale', 6001, 1, 0, 0, 200, 200),
  (5, 3003, 1, 'sale', 1002, 1, 300, 300, 0, 0), (6, 3003, 2, 'sale', 6001, 1, 0, 0, 300, 300),
  (7, 3004, 1, 'sale', 1002, 1, 400, 400, 0, 0), (8, 3004, 2, 'sale', 6001, 1, 0, 0, 400, 400),
  (9, 3005, 1, 'sale', 1002, 1, 500, 500, 0, 0), (10, 3005, 2, 'sale', 6001, 1, 0, 0, 500, 500),
  (11, 3006, 1, 'sale', 1002, 1, 600, 600, 0, 0), (12, 3006, 2, 'sale', 6001, 1, 0, 0, 600, 600),
  (13, 3007, 1, 'sale', 1002, 1, 700, 700, 0, 0), (14, 3007, 2, 'sale', 6001, 1, 0, 0, 700, 700);
