-- Rows of the users table for the users of the sign-in stand-in (stubs/realm.properties): a
-- signed-in user must be a row of $ACCESSTBL (Dcaccess). Load after src/main/resources/schema.sql:
--   mariadb -u root test < stubs/realm-users.sql
INSERT IGNORE INTO Dcaccess (ID, PASSWD, USERNAME, AGROUP, RIGHTS) VALUES ('admin', 'admin', 'Administrator', '', 'AELO');
INSERT IGNORE INTO Dcaccess (ID, PASSWD, USERNAME, AGROUP, RIGHTS) VALUES ('user', 'user', 'User', '', 'LO');
