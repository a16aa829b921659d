-- Rows the main code needs in every database, put in by the host's Database after it makes the
-- tables: the ledger application's own row (its id is the application id the code names; a
-- reversal takes it as its source system).
insert into t_meta_bizapp (fid, fnumber, fname) values ('83bfebc8000017ac', 'gl', 'General ledger');
