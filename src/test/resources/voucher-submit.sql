-- The vouchers of vouchers.sql, and the book designating cash flow from 2024-01: V1's revenue
-- entry carries the main cash-flow item CF01 (see README and the submit tests).
RUNSCRIPT FROM 'src/test/resources/vouchers.sql';
update t_gl_accountbook set fcashinitperiodid = 202401;
insert into t_gl_cashflowitem (fid, fnumber, fname, fmasterid, fdirection, fisdealactivity, fenable, fisleaf) values
  (11, 'CF01', 'Sales receipts', 11, 'i', '1', '1', '1');
update t_gl_voucherentry set fmaincfitemid = 11, fmaincfamount = 100 where fentryid = 2;
