-- The book and vouchers of voucher-submit.sql (cash flow designated from 2024-01), and vouchers to
-- void, delete, reverse and whose supplementary cash-flow adjustment is undone (see README and the
-- tests of voucher/opplugin VoucherCancelOpTest).
RUNSCRIPT FROM 'src/test/resources/voucher-submit.sql';
insert into t_gl_cashflowitem (fid, fnumber, fname, fmasterid, fdirection, ftype, fenable, fisleaf) values
  (12, 'SP01', 'Net profit adjustment', 12, 'i', '2', '1', '1');
-- 8001, 8002 and 8007 are submitted by the first step; 8003 is only saved; 8004 is submitted and
-- checked (ischeck c); 8005 is posted, 8006 only saved; 8007 carries a supplementary item on
-- revenue (suppstatus b), 8008 too, but is archived.
insert into t_gl_voucher (fid, fbillno, fbillstatus, fischeck, fispost, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid,
    fbookeddate, fbizdate, fsourcetype, fsuppstatus, fdescription, floccurrency) values
  (8001, 'C1', 'A', 'a', '0', 1, 1, 1, 202402, 1, '2024-02-15', '2024-02-15', '0', 'a', 'cash sale', 1),
  (8002, 'C2', 'A', 'a', '0', 1, 1, 1, 202402, 1, '2024-02-15', '2024-02-15', '1', 'a', 'cash sale', 1),
  (8003, 'C3', 'A', 'a', '0', 1, 1, 1, 202402, 1, '2024-02-15', '2024-02-15', '6', 'a', 'cash sale', 1),
  (8004, 'C4', 'B', 'c', '0', 1, 1, 1, 202402, 1, '2024-02-15', '2024-02-15', '0', 'a', 'cash sale', 1),
  (8005, 'C5', 'C', 'b', '1', 1, 1, 1, 202402, 1, '2024-02-16', '2024-02-16', '0', 'a', 'cash sale', 1),
  (8006, 'C6', 'A', 'a', '0', 1, 1, 1, 202402, 1, '2024-02-16', '2024-02-16', '0', 'a', 'cash sale', 1),
  (8007, 'C7', 'A', 'a', '0', 1, 1, 1, 202402, 1, '2024-02-17', '2024-02-17', '0', 'b', 'cash sale', 1),
  (8008, 'C8', 'B', 'a', '0', 1, 1, 1, 202402, 1, '2024-02-17', '2024-02-17', '0', 'b', 'cash sale', 1);
insert into t_gl_voucherentry (fentryid, fid, fseq, fdescription, faccountid, fcurrencyid, fentrydc, flocaldebit, foriginaldebit, flocalcredit, foriginalcredit) values
  (80011, 8001, 1, 'sale', 1002, 1, '1', 40, 40, 0, 0), (80012, 8001, 2, 'sale', 6001, 1, '-1', 0, 0, 40, 40),
  (80021, 8002, 1, 'sale', 1002, 1, '1', 20, 20, 0, 0), (80022, 8002, 2, 'sale', 6001, 1, '-1', 0, 0, 20, 20),
  (80031, 8003, 1, 'sale', 1002, 1, '1', 30, 30, 0, 0), (80032, 8003, 2, 'sale', 6001, 1, '-1', 0, 0, 30, 30),
  (80041, 8004, 1, 'sale', 1002, 1, '1', 10, 10, 0, 0), (80042, 8004, 2, 'sale', 6001, 1, '-1', 0, 0, 10, 10),
  (80051, 8005, 1, 'sale', 1002, 1, '1', 70, 70, 0, 0), (80052, 8005, 2, 'sale', 6001, 1, '-1', 0, 0, 70, 70),
  (80061, 8006, 1, 'sale', 1002, 1, '1', 60, 60, 0, 0), (80062, 8006, 2, 'sale', 6001, 1, '-1', 0, 0, 60, 60),
  (80071, 8007, 1, 'sale', 1002, 1, '1', 50, 50, 0, 0), (80072, 8007, 2, 'sale', 6001, 1, '-1', 0, 0, 50, 50),
  (80081, 8008, 1, 'sale', 1002, 1, '1', 50, 50, 0, 0), (80082, 8008, 2, 'sale', 6001, 1, '-1', 0, 0, 50, 50);
update t_gl_voucherentry set fmaincfitemid = 11, fmaincfamount = 50, fsuppcfitemid = 12, fsuppcfamount = 0 where fentryid in (80072, 80082);
-- What hangs on 8003 (all goes with it): an automatic-insert relation, an unchecked notice, a filing
-- record; 8004's checked notice.
insert into t_gl_voucherrelation (fid, fsrcentity, ftargentity, fperiodid) values (1, 77, 8003, 202402);
insert into t_gl_acnotice (fid, fvoucherid, fcheckstatus) values (1, 8003, '0'), (2, 8004, '1');
insert into t_gl_filingdata (fid, fvoucherid, fsendvoucherid, ffilingstatus) values (1, 8003, 8003, '1');
insert into t_aef_acelre (fid, fbilltype, fbillid, ftype) values (1, 'gl_voucher', 8008, '1');
-- The org's voucher code rule numbers the reversal vouchers.
insert into t_bos_coderule (fid, fbizobject, forgid, fprefix, fgroupfields, fseriallength, fcheckunique, fonlyforsubmit) values
  (1, 'gl_voucher', 1, 'JZ-', 'book,period', 4, '1', '0');
