-- The schema of one dataspace.
CREATE TABLE ISUQueryExecutionTracker (ID INT PRIMARY KEY, QUERYNO BIGINT NOT NULL);
