-- A second local currency on vouchers.sql's book (see README and MulLocalAmountValidatorTest): the
-- book type's configuration GrpLocal keeps euros (converted from the original amounts) in
-- debitlocal2/creditlocal2 and shows them under the voucher field localcur2. 2101 books 10 euros
-- (78 yuan) as 10 in the second local currency; 2102 books them as 9, so its second-local amounts
-- neither balance nor match; 2103 is 2102 as an adjustment voucher (source type 2).
RUNSCRIPT FROM 'src/test/resources/vouchers.sql';
insert into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values (3, 'EUR', 'Euro', 2, 4);
insert into t_bd_localcurrencyconfig (fid, forgid, fbooktypeid, fnumber, fcurrencyfield, fcurrencyid, fconversionmethod, ffieldsuffix, fenable) values
  (1, 1, 1, 'GrpLocal', 'localcur2', 3, '1', '2', '1');
insert into t_gl_voucher (fid, fbillno, fbillstatus, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid, floccurrency, flocalcur2id, fsourcetype, fbookeddate, fbizdate) values
  (2101, 'M1', 'A', 1, 1, 1, 202402, 1, 1, 3, '1', '2024-02-10', '2024-02-10'),
  (2102, 'M2', 'A', 1, 1, 1, 202402, 1, 1, 3, '1', '2024-02-10', '2024-02-10'),
  (2103, 'M3', 'A', 1, 1, 1, 202402, 1, 1, 3, '2', '2024-02-10', '2024-02-10');
insert into t_gl_voucherentry (fentryid, fid, fseq, fdescription, faccountid, fcurrencyid, fentrydc, flocaldebit, foriginaldebit, fdebitlocal2, flocalcredit, foriginalcredit, fcreditlocal2, fmaincfitemid, fmaincfamount, fassgrpid, fmaincfassgrpid, fsuppcfitemid) values
  (2111, 2101, 1, 'euro sale', 1002, 3, '1', 78, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0),
  (2112, 2101, 2, 'euro sale', 6001, 1, '-1', 0, 0, 0, 78, 78, 10, 0, 0, 0, 0, 0),
  (2121, 2102, 1, 'euro sale', 1002, 3, '1', 78, 10, 9, 0, 0, 0, 0, 0, 0, 0, 0),
  (2122, 2102, 2, 'euro sale', 6001, 1, '-1', 0, 0, 0, 78, 78, 10, 0, 0, 0, 0, 0),
  (2131, 2103, 1, 'euro sale', 1002, 3, '1', 78, 10, 9, 0, 0, 0, 0, 0, 0, 0, 0),
  (2132, 2103, 2, 'euro sale', 6001, 1, '-1', 0, 0, 0, 78, 78, 10, 0, 0, 0, 0, 0);
