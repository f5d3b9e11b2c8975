-- Stand-in for the platform's metadata database, not the worker's own code. Salesforce field types
-- as the lake types that API ingestion casts them to and a connection test reports (metadata-calls.md
-- 5.7; sparky.type_map and get_type_map_by_external_name are in 60_profile.sql). Types left out
-- (id, string, picklist, reference, email, phone, url, textarea, ...) are read as string.
INSERT INTO sparky.type_map (external_name, external_type, hive_type) VALUES
    ('salesforce', 'boolean', 'boolean'), ('salesforce', 'int', 'int'), ('salesforce', 'long', 'bigint'),
    ('salesforce', 'double', 'double'), ('salesforce', 'percent', 'double'), ('salesforce', 'currency', 'decimal(18,2)'),
    ('salesforce', 'date', 'date'), ('salesforce', 'datetime', 'timestamp');
