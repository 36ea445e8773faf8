-- One working grid: a DB cluster of type Default on this machine, holding the main database.
INSERT INTO GridAddress VALUES (1, '127.0.0.1');
INSERT INTO GridAccount VALUES (1, 1, 'DB');
INSERT INTO DBCluster VALUES (1, 1, 'Default');
INSERT INTO LatestVersion VALUES (1, 0, 0);
INSERT INTO CustomerDatabase (CUSTOMERID, SCHEMANAME, DBMASTERID, DSSTATUS) VALUES (1, 'jbossdb', 1, 2);
INSERT INTO GridConfiguration VALUES ('service_name', 'SAS Grid'), ('min-free-accounts', '3'), ('auto_dataspace_creation', 'true'),
  ('AccountCreation-Status', ''), ('dataspace-creation-count', '');
