-- Writes a few rows into the stand-in's table example_dim through an adb3.0 table, then joins a
-- datagen stream against them through the same table, as a lookup table, and prints the joined rows.
CREATE TABLE dim (
  id INT,
  name VARCHAR,
  PRIMARY KEY (id) NOT ENFORCED
) WITH (
  'connector' = 'adb3.0',
  'url' = '${ADB30_URL}',
  'userName' = '${ADB30_USER}',
  'password' = '${ADB30_PASSWORD}',
  'tableName' = 'example_dim',
  'cache' = 'LRU'
);

INSERT INTO dim VALUES (1, 'one'), (2, 'two'), (3, 'three');

CREATE TABLE probe (
  id INT,
  proc AS PROCTIME()
) WITH (
  'connector' = 'datagen',
  'fields.id.kind' = 'sequence',
  'fields.id.start' = '1',
  'fields.id.end' = '4'
);

SELECT p.id, d.name FROM probe AS p
  JOIN dim FOR SYSTEM_TIME AS OF p.proc AS d ON p.id = d.id;
