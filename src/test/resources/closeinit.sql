-- Ending and undoing initialisation (see README and the close-init tests): the book of org 1 of
-- voucher-submit.sql (start 2024-01, current 2024-02) with opening balances, and the books of
-- org 2 (balanced opening balances) and org 3 (unbalanced), both still initialising in 2024-01.
RUNSCRIPT FROM 'src/test/resources/voucher-submit.sql';
insert into t_org_org (fid, fnumber, fname) values (2, 'ORG2', 'Org two'), (3, 'ORG3', 'Org three');
insert into t_gl_accountbook (fid, fnumber, fname, forgid, fbooktypeid, faccounttableid, fperiodtypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fcashinitperiodid, fismainbook, fenable, fisendinit) values
  (2, 'B2', 'Book two', 2, 1, 1, 1, 1, 202401, 202401, 202401, '1', '1', '0'),
  (3, 'B3', 'Book three', 3, 1, 1, 1, 1, 202401, 202401, 202401, '1', '1', '0');
insert into t_gl_initbalance (fid, forgid, fbooktypeid, faccounttableid, faccountid, fcurrencyid, fisdeleted, fbegindebitfor, fbegindebitlocal, fbegincreditfor, fbegincreditlocal) values
  (401, 1, 1, 1, 1002, 1, '0', 50, 50, 0, 0),
  (402, 1, 1, 1, 6001, 1, '0', 0, 0, 50, 50),
  (411, 2, 1, 1, 1002, 1, '0', 300, 300, 0, 0),
  (412, 2, 1, 1, 6001, 1, '0', 0, 0, 300, 300),
  (421, 3, 1, 1, 1002, 1, '0', 300, 300, 0, 0),
  (422, 3, 1, 1, 6001, 1, '0', 0, 0, 200, 200);
