-- The vouchers of vouchers.sql (V1 and V2 are saved and submitted by the runner's first steps), with
-- a second book of org 1 (type SUB) subscribing to the main book on audit, the linked tenants
-- (this one, "host", is the main tenant; "sub1" holds org 2's books) and stored vouchers of the
-- main book (see README and the voucher status tests):
-- 7001 audited, posted and checked by the cashier, made here and synced to sub1's voucher 9001;
-- 7002 submitted, received from sub1 (its voucher 9002); 7003 audited, not posted;
-- 7004 posted and reversed; 7005 audited in the closed period 2024-01; 7006 audited, with
-- intercompany reconciliation data taken from its first entry; 7007 a submitted carry-over voucher
-- (sourcetype c) whose two account-current entries cancel out.
RUNSCRIPT FROM 'src/test/resources/vouchers.sql';
insert into t_bd_accountbookstype (fid, fnumber, fname) values (2, 'SUB', 'Subscribed book');
insert into t_gl_accountbook (fid, fnumber, fname, forgid, fbooktypeid, faccounttableid, fperiodtypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fdefaultvouchertypeid, fismainbook, fenable) values
  (2, 'B2', 'Book two', 1, 2, 1, 1, 1, 202401, 202402, 1, '0', '1');
insert into t_gl_synbookscheme (fid, forgid, fsrcbooktypeid, fdestbooktypeid, ftriggertiming, fenable) values (1, 1, 1, 2, 'AUDIT', '1');
insert into t_bos_ctsytenant (fid, ftenantid, faccountid, fname, fismain, forgid) values
  (1, 'host', 'acc0', 'Main tenant', '1', 1),
  (2, 'sub1', 'acc1', 'Sub tenant', '0', 2);
insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid, fbookeddate, fbizdate, fispost, fischeck, fauditorid, fposterid, fcashierid, fsourcetenantid) values
  (7001, 'S1', 'C', 1, 1, 1, 202402, 1, '2024-02-15', '2024-02-15', '1', 'c', 1, 1, 1, 0),
  (7002, 'S2', 'B', 1, 1, 1, 202402, 1, '2024-02-16', '2024-02-16', '0', 'b', 0, 0, 0, 2),
  (7003, 'S3', 'C', 1, 1, 1, 202402, 1, '2024-02-17', '2024-02-17', '0', 'b', 1, 0, 0, 0),
  (7004, 'S4', 'C', 1, 1, 1, 202402, 1, '2024-02-18', '2024-02-18', '1', 'b', 1, 1, 0, 0),
  (7005, 'S5', 'C', 1, 1, 1, 202401, 1, '2024-01-18', '2024-01-18', '0', 'b', 1, 0, 0, 0),
  (7006, 'S6', 'C', 1, 1, 1, 202402, 1, '2024-02-19', '2024-02-19', '0', 'b', 1, 0, 0, 0),
  (7007, 'S7', 'B', 1, 1, 1, 202402, 1, '2024-02-20', '2024-02-20', '0', 'b', 0, 0, 0, 0);
update t_gl_voucher set fsourcetype = 'c' where fid = 7007;
insert into t_gl_acccurrent (fid, fvoucherid, forgid, fbooktypeid, faccounttableid, faccountid, famount, fstatus) values
  (1, 7007, 1, 1, 1, 1002, 30, '0'), (2, 7007, 1, 1, 1, 1002, -30, '0'), (3, 7001, 1, 1, 1, 1002, 50, '0');
insert into t_gl_voucherentry (fentryid, fid, fseq, fdescription, faccountid, fcurrencyid, flocaldebit, foriginaldebit, flocalcredit, foriginalcredit) values
  (71, 7001, 1, 'cash sale', 1002, 1, 40, 40, 0, 0),
  (72, 7001, 2, 'cash sale', 6001, 1, 0, 0, 40, 40),
  (73, 7002, 1, 'sub sale', 1002, 1, 20, 20, 0, 0),
  (74, 7002, 2, 'sub sale', 6001, 1, 0, 0, 20, 20);
insert into t_gl_vouchersynrelation (fid, fvoucherid, frelationvchid, frelationtenantid) values (1, 7001, 9001, 2), (2, 7002, 9002, 2);
insert into t_gl_reverserelation (fid, fsrcentity, ftargentity, fagainsttype, fiseffective) values (1, 7004, 7104, '1', '1');
insert into t_gl_ictrecord (fid, fvoucherid, fentryid) values (1, 7006, 75);
