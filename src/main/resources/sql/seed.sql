-- One working grid: a DB cluster of type Default on this machine, holding the main database.
INSERT INTO GridAddress VALUES (1, '127.0.0.1');
INSERT INTO GridAccount VALUES (1, 1, 'DB');
INSERT INTO GridNode (NODEID, ACCOUNTID, ADDRESSID, NODETYPE) VALUES (1, 1, 1, 'MASTER');
INSERT INTO DBCluster VALUES (1, 1, 'Default');
INSERT INTO LatestVersion VALUES (1, 1, 1);
INSERT INTO CustomerDatabase (CUSTOMERID, SCHEMANAME, DBMASTERID, DSSTATUS, VERSION) VALUES (1, 'jbossdb', 1, 2, 1);
INSERT INTO GridConfiguration VALUES ('service_name', 'SAS Grid'), ('min-free-accounts', '3'), ('auto_dataspace_creation', 'true'),
  ('AccountCreation-Status', ''), ('dataspace-creation-count', ''), ('zoho-from-mail-id', 'grid@mail.example'),
  ('zoho-mail-id', 'ops@mail.example'), ('redis-instance', 'redis'), ('upgrade-mail-id', 'ops@mail.example'), ('download-server-ip', '127.0.0.1'), ('zorro-mail-id', 'monitor@mail.example'),
  -- MariaDB's root password (sasroot), the grid machines' user and password (sas, sas-secret), encrypted under
  -- grid.secret.key of the settings.
  ('mysql-root-password', '6r6y3i8gygRGqmLy+j6mYw=='),
  ('server-username', 'M9C4fv9bgKzoWZ+RtVf8yg=='), ('server-password', 'Ya52kg8qGyJ/Vwcv4vZGMg==');
INSERT INTO AppComponentConfig VALUES ('REDIS', '{"maxmemory-policy": "allkeys-lru", "timeout": 300}');
