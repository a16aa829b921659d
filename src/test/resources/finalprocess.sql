-- Period-end processing: one organisation's book (current period 2024-02, 2024-01 closed), its
-- schemes (automatic transfer, P&L transfer, amortisation, exchange adjustment) and balances.
insert into t_org_org (fid, fnumber, fname) values (1, 'ORG1', 'Org one');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, 'MAIN', 'Main book'), (2, 'GRP', 'Group book');
insert into t_bd_periodtype (fid, fnumber, fname) values (1, 'NATURAL', 'Natural year');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values
  (202401, '2024-01', '2024-01', 1, 2024, 1, '2024-01-01', '2024-01-31'),
  (202402, '2024-02', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values
  (1, 'CNY', 'Yuan', 2, 4), (2, 'USD', 'Dollar', 2, 4), (3, 'EUR', 'Euro', 2, 4);
insert into t_bd_accounttable (fid, fnumber, fname) values (1, 'T1', 'Chart 1');
insert into t_bd_accounttype (fid, fnumber, fname, faccounttype) values (1, 'ASSET', 'Asset', '0'), (4, 'PL', 'Profit and loss', '4');
insert into t_bd_account (fid, fnumber, fname, fmasterid, faccounttableid, faccounttypeid, fdc, fisleaf, fismanual, fisbank, facctcurrency, fenable) values
  (1002, '1002', 'Bank', 1002, 1, 1, '1', '1', '1', '1', 'allcurrency', '1'),
  (1122, '1122', 'Receivables', 1122, 1, 1, '1', '1', '1', '0', 'allcurrency', '1'),
  (2202, '2202', 'Payables', 2202, 1, 1, '-1', '1', '1', '0', 'allcurrency', '1'),
  (4103, '4103', 'Year profit', 4103, 1, 4, '-1', '1', '1', '0', 'allcurrency', '1'),
  (6603, '6603', 'Exchange gain and loss', 6603, 1, 4, '1', '1', '1', '0', 'allcurrency', '1');
insert into t_gl_vouchertype (fid, fnumber, fname, fmasterid) values (1, 'JI', 'General', 1);
insert into t_gl_accountbook (fid, fnumber, fname, forgid, fbooktypeid, faccounttableid, fperiodtypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fdefaultvouchertypeid, fismainbook, fisendinit, fenable) values
  (1, 'B1', 'Book one', 1, 1, 1, 1, 1, 202401, 202402, 1, '1', '1', '1');
insert into t_bd_account (fid, fnumber, fname, fmasterid, faccounttableid, faccounttypeid, fdc, fisleaf, fismanual, fisbank, facctcurrency, fenable) values
  (6711, '6711', 'Exchange loss', 6711, 1, 4, '1', '1', '1', '0', 'allcurrency', '1');
-- Book type 2 has a second local currency (EUR, the group's); 701's target currency is its origin.
insert into t_bd_localcurrencyconfig (fid, forgid, fbooktypeid, fnumber, fcurrencyid, fconversionmethod, ffieldsuffix, fenable) values
  (1, 1, 2, 'GrpLocalCurrency', 3, '1', '2', '1');
insert into t_gl_adjustexchangerate (fid, fnumber, fname, forgid, fbooktypeid, fbillstatus, fmulcuradjust, fsetcuruencygroup, fadjuststyle) values
  (701, 'ADJ-SAME', 'Same currencies', 1, 2, 'C', 'GrpLocalCurrency', '2', '2');
insert into t_gl_adjustexchangerateloc (fentryid, fid, fseq, floccurrencyid, ftarcurid) values (1, 701, 1, 3, 3);
-- Automatic transfer: 501 good, 502 disabled, 503 has one entry only.
insert into t_gl_autotrans (fid, fnumber, fname, forgid, fbooktypeid, fbillstatus, fvouchertypeid, fleafintype, ftransfertype, fautoagainsttype) values
  (501, 'AT-GOOD', 'Good', 1, 1, 'C', 1, '0', '1', '0'),
  (502, 'AT-OFF', 'Disabled', 1, 1, 'D', 1, '0', '1', '0'),
  (503, 'AT-ONE', 'One entry', 1, 1, 'C', 1, '0', '1', '0');
insert into t_gl_autotransentry (fentryid, fid, fseq, fautorowid, faccountid, fcurrencyid, fdatasourcetype, fpercenttype, fpercent) values
  (1, 501, 1, 'r1', 6603, 1, '1', 1, '100%'), (2, 501, 2, 'r2', 4103, 1, '1', 1, '100%'),
  (3, 502, 1, 'r3', 6603, 1, '1', 1, '100%'), (4, 502, 2, 'r4', 4103, 1, '1', 1, '100%'),
  (5, 503, 1, 'r5', 6603, 1, '1', 1, '100%');
-- P&L transfer 601 into the year-profit account.
insert into t_gl_transplprogram (fid, fnumber, fname, forgid, fbooktypeid, fbillstatus, fyearprofitacctid, fisdesacct, fallownonpost) values
  (601, 'PL', 'P&L transfer', 1, 1, 'C', 4103, '0', '0');
-- Amortisation: 801's policy ratios add up to 110.
insert into t_gl_voucheramortscheme (fid, fnumber, fname, forgid, famortstyle, fstatus, ftotalamount) values
  (801, 'AM-110', 'Ratios past 100', 1, '1', '1', 1000);
insert into t_gl_amortpolicy (fentryid, fid, fseq, fperiodid, fpoliciesratio) values (1, 801, 1, 202401, 60), (2, 801, 2, 202402, 50);
-- Exchange adjustment 702 over the bank (debit) and payables (credit) accounts at USD 7.2 and
-- EUR 7.9 (bd_exrate, effective 2024-02-01); gains and losses to 6603. Balances of 2024-02:
-- bank USD 1000 at 7100, payables USD -500 at -3550, bank EUR 100 at 790 (rate unchanged).
insert into t_gl_adjustexchangerate (fid, fnumber, fname, forgid, fbooktypeid, fbillstatus, fmulcuradjust, fadjuststyle, fvouchertypeid, fdescription, faccdirectiontype, fpldirection, fprofitaccountid) values
  (702, 'ADJ', 'Month-end adjustment', 1, 1, 'C', ' ', '1', 1, 'Exchange adjustment', '0', '0', 6603);
insert into t_gl_adjustexchangerateacct (fpkid, fid, fbasedataid) values (1, 702, 1002), (2, 702, 2202);
insert into t_bd_exrate (fid, forgcurid, fcurid, fexcval, feffectdate) values
  (1, 1, 2, 7.0, '2024-01-01'), (2, 1, 2, 7.2, '2024-02-01'), (3, 1, 3, 7.9, '2024-02-01');
insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, fcurrencyid, fendfor, fendlocal) values
  (1, 1, 1, 202402, 999999999999, 1002, 2, 1000, 7100), (2, 1, 1, 202401, 999999999999, 2202, 2, -500, -3550),
  (3, 1, 1, 202402, 999999999999, 1002, 3, 100, 790), (4, 1, 1, 202402, 999999999999, 1122, 2, 300, 2000);
