-- Tables and columns read or written by the upgrade plug-ins' SQL (PurSumTaxUpgradePlugin, PurSupEvatypeUpgradePlugin,
-- upgrade.PurSupOrdChangeEntryIdUpgradePluginImpl). Tables that 002_common's upgrade SQL also uses get their columns
-- through ADD COLUMN IF NOT EXISTS, so either schema.sql may run first.
CREATE TABLE IF NOT EXISTS t_pur_check (fid BIGINT PRIMARY KEY);
ALTER TABLE t_pur_check ADD COLUMN IF NOT EXISTS fsumtax DECIMAL(23,10);
CREATE TABLE IF NOT EXISTS t_pur_checkentry2 (fentryid BIGINT PRIMARY KEY);
ALTER TABLE t_pur_checkentry2 ADD COLUMN IF NOT EXISTS fid BIGINT;
ALTER TABLE t_pur_checkentry2 ADD COLUMN IF NOT EXISTS ftax DECIMAL(23,10);
CREATE TABLE IF NOT EXISTS t_pur_ordchange_a (fid BIGINT PRIMARY KEY);
ALTER TABLE t_pur_ordchange_a ADD COLUMN IF NOT EXISTS forigin VARCHAR(1);
ALTER TABLE t_pur_ordchange_a ADD COLUMN IF NOT EXISTS fpobillid BIGINT;
CREATE TABLE IF NOT EXISTS t_pur_ordchangentry_a (fentryid BIGINT PRIMARY KEY, fid BIGINT, fpoentryid BIGINT);
CREATE TABLE IF NOT EXISTS t_pur_orderentry_a (fentryid BIGINT PRIMARY KEY, fid BIGINT, fpobillid BIGINT, fpoentryid BIGINT);
CREATE TABLE IF NOT EXISTS t_pur_extdata (fid BIGINT PRIMARY KEY, fgroupid BIGINT, fnumber VARCHAR(80), fissyspreset VARCHAR(1), fenable VARCHAR(1), fname VARCHAR(255), fremark VARCHAR(255), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pur_extdata_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), fremark VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bas_assistantdataentry (fentryid BIGINT PRIMARY KEY, fmasterid BIGINT, fgroupid BIGINT, fcreateorgid BIGINT, fuseorgid BIGINT, fcreatorid BIGINT, fcreatedate TIMESTAMP, fmodifierid BIGINT, fmodifydate TIMESTAMP, fforbidstatus VARCHAR(1), fforbiderid BIGINT, fforbiddate TIMESTAMP, fparentid VARCHAR(36), fnumber VARCHAR(80), fissyspreset VARCHAR(1), fapprovedate TIMESTAMP, fapproverid BIGINT, fstatus VARCHAR(1), fseq INT, fenable VARCHAR(1), fbizappid VARCHAR(36), flevel INT, flongnumber VARCHAR(255), fisleaf VARCHAR(1), fparent BIGINT, fname VARCHAR(255), ffullname VARCHAR(255), fdescription VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bas_assistantdataentry_l (fpkid VARCHAR(36) PRIMARY KEY, fentryid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), fdescription VARCHAR(255), ffullname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_pur_evagrade (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP, fmodifierid BIGINT, fenable VARCHAR(1), fremark VARCHAR(255), fmodifytime TIMESTAMP, fmasterid BIGINT, fstatus VARCHAR(1), fevatypeid BIGINT, fcreatorid BIGINT, fnumber VARCHAR(80), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_pur_evagrade_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), fremark VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bd_evagrade (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP, fmodifierid BIGINT, fenable VARCHAR(1), fremark VARCHAR(255), fmodifytime TIMESTAMP, fmasterid BIGINT, fstatus VARCHAR(1), fevatypeid BIGINT, fcreatorid BIGINT, fnumber VARCHAR(80), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bd_evagrade_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), fremark VARCHAR(255));
