-- Stand-in for the platform's metadata database, not the worker's own code. Data profiles, relation
-- profiles over projects, connection tests and the external type maps (metadata-calls.md
-- "data_profile", "relation_profile", "connection_test", 5.7), computed from these tables and
-- from meta.source, meta.raw_attribute, meta.enrichment and meta.connection.

-- The profile of a source's hub: one row per data_profile run.
CREATE TABLE sparky.data_profile (
    data_profile_id serial PRIMARY KEY,
    source_id       int NOT NULL,
    process_id      int,
    scope           text,
    record_counts   json,
    column_profiles json,
    created_at      timestamptz NOT NULL DEFAULT now()
);

-- The attribute columns of a source's hub (ingot) that a profile looks at: raw attributes and
-- enrichments of a simple type, in table order.
CREATE FUNCTION sparky.u_profile_columns(p_source_id int)
RETURNS TABLE (name text, data_type text) LANGUAGE sql STABLE AS $$
    SELECT c.name, c.data_type FROM meta.u_lake_table_columns(p_source_id, 'ingot') c
    WHERE c.name NOT LIKE 's\_%' AND c.data_type !~ '^(struct|array|map)<'
$$;

-- Spark select lists over the hub aliased T: the columns for frequent items, the record counts
-- (total, inputs) and one struct of aggregates per column, named as the column.
CREATE FUNCTION sparky.get_data_profile_query(p_source_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_build_object(
        'column_list', string_agg(format('T.`%s`', name), ', '),
        'counts_list', 'count(1) AS total, count(DISTINCT T.s_input_id) AS inputs',
        'agg_select', string_agg(format('named_struct(''column_name'', ''%1$s'', ''data_type'', ''%2$s'', ''distinct_count'', count(DISTINCT T.`%1$s`), '
            '''null_count'', count(1) - count(T.`%1$s`), ''min'', CAST(min(T.`%1$s`) AS string), ''max'', CAST(max(T.`%1$s`) AS string)) AS `%1$s`', name, data_type), ', '))
    FROM sparky.u_profile_columns(p_source_id)
$$;

CREATE FUNCTION sparky.update_data_profile(p_json json)
RETURNS void LANGUAGE sql AS $$
    INSERT INTO sparky.data_profile (source_id, process_id, scope, record_counts, column_profiles)
    VALUES ((p_json ->> 'source_id')::int, (p_json ->> 'process_id')::int, p_json ->> 'scope',
            p_json -> 'record_counts', p_json -> 'column_profiles')
$$;

-- Projects: the sources a relation profile looks at together.
CREATE TABLE meta.project_source (
    project_id int NOT NULL,
    source_id  int NOT NULL REFERENCES meta.source ON DELETE CASCADE,
    PRIMARY KEY (project_id, source_id)
);

-- Columns found unique and non-null, and relations found between them and other columns.
CREATE TABLE sparky.relation_profile_key (
    source_id   int NOT NULL,
    column_name text NOT NULL,
    found_at    timestamptz NOT NULL DEFAULT now(),
    PRIMARY KEY (source_id, column_name)
);

CREATE TABLE sparky.relation_profile_relation (
    source_id           int NOT NULL,
    column_name         text NOT NULL,
    related_source_id   int NOT NULL,
    related_column_name text NOT NULL,
    found_at            timestamptz NOT NULL DEFAULT now(),
    PRIMARY KEY (source_id, column_name, related_source_id, related_column_name)
);

-- The hub table of a source: lake.ingot._<id>.
CREATE FUNCTION sparky.u_hub_table(p_source_id int)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT format('%s.ingot._%s', (SELECT value #>> '{}' FROM meta.system_configuration WHERE key = 'datalake-db-name'), p_source_id)
$$;

-- Every profiled column of the project's sources is a key candidate.
CREATE FUNCTION sparky.get_relation_profile_keys(p_project_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT coalesce(json_agg(json_build_object('source_id', ps.source_id, 'hub_table', sparky.u_hub_table(ps.source_id),
               'columns', (SELECT coalesce(json_agg(name), '[]') FROM sparky.u_profile_columns(ps.source_id))) ORDER BY ps.source_id), '[]')
    FROM meta.project_source ps WHERE ps.project_id = p_project_id
$$;

CREATE FUNCTION sparky.update_relation_profile_keys(p_json json)
RETURNS void LANGUAGE sql AS $$
    INSERT INTO sparky.relation_profile_key (source_id, column_name)
    SELECT (k ->> 'source_id')::int, k ->> 'column_name' FROM json_array_elements(p_json) k
    ON CONFLICT (source_id, column_name) DO UPDATE SET found_at = now()
$$;

-- One candidate relation per row: a column of a project source (T) that may reference a key of a
-- project source (R) with the same type, both still in their hubs.
CREATE FUNCTION sparky.get_relation_profile_relations(p_project_id int)
RETURNS SETOF json LANGUAGE sql STABLE AS $$
    SELECT json_build_object('source_id', t.source_id, 'column_name', tc.name, 'hub_table', sparky.u_hub_table(t.source_id),
                             'related_source_id', k.source_id, 'related_column_name', k.column_name,
                             'related_hub_table', sparky.u_hub_table(k.source_id))
    FROM meta.project_source r
    JOIN sparky.relation_profile_key k ON k.source_id = r.source_id
    JOIN sparky.u_profile_columns(r.source_id) kc ON kc.name = k.column_name
    JOIN meta.project_source t ON t.project_id = r.project_id
    CROSS JOIN LATERAL sparky.u_profile_columns(t.source_id) tc
    WHERE r.project_id = p_project_id AND tc.data_type = kc.data_type
      AND (t.source_id, tc.name) <> (k.source_id, k.column_name)
    ORDER BY t.source_id, tc.name, k.source_id, k.column_name
$$;

CREATE FUNCTION sparky.update_relation_profile_relations(p_json json)
RETURNS void LANGUAGE sql AS $$
    INSERT INTO sparky.relation_profile_relation (source_id, column_name, related_source_id, related_column_name)
    SELECT (r ->> 'source_id')::int, r ->> 'column_name', (r ->> 'related_source_id')::int, r ->> 'related_column_name'
    FROM json_array_elements(p_json) r
    ON CONFLICT (source_id, column_name, related_source_id, related_column_name) DO UPDATE SET found_at = now()
$$;

-- Connection tests: a connection with test_requested set is handed out once by
-- get_connections_to_test, with what to refresh (e.g. 'Tables,Keys,Columns'), a JDBC schema
-- pattern and table types. The result: test_status R while running, then P or F (test_error).
ALTER TABLE meta.connection
    ADD COLUMN test_requested boolean NOT NULL DEFAULT false,
    ADD COLUMN refresh        text,
    ADD COLUMN schema_pattern text,
    ADD COLUMN table_types    json,
    ADD COLUMN test_status    text,
    ADD COLUMN test_error     text,
    ADD COLUMN tested_at      timestamptz;

-- What a running test has sent: table objects, and JDBC columns [schema, table, column, java.sql.Types].
CREATE TABLE meta.connection_table_stage (
    connection_id int NOT NULL,
    table_object  json NOT NULL
);

CREATE TABLE meta.connection_column_stage (
    connection_id int NOT NULL,
    table_schema  text,
    table_name    text NOT NULL,
    column_name   text NOT NULL,
    data_type     int
);

-- A connection's catalogue, as its last successful test left it.
CREATE TABLE meta.connection_table (
    connection_id int NOT NULL,
    table_schema  text,
    table_name    text NOT NULL,
    table_type    text,
    description   text,
    columns       json,
    primary_key   json,
    foreign_keys  json
);

-- Hands out the requested tests and clears the requests.
CREATE FUNCTION sparky.get_connections_to_test()
RETURNS json LANGUAGE sql AS $$
    WITH c AS (
        UPDATE meta.connection SET test_requested = false, test_status = 'Q', test_error = NULL
        WHERE test_requested RETURNING *
    )
    SELECT json_build_object('connections', coalesce(json_agg(json_strip_nulls(json_build_object(
        'id', connection_id, 'refresh', refresh, 'schema', schema_pattern, 'table_types', table_types)) ORDER BY connection_id), '[]'))
    FROM c
$$;

-- One step of a test: start (staging cleared), a batch of tables or columns, complete, or an error.
CREATE FUNCTION meta.svc_update_connection_table(p_connection_id int, p_json json)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    IF p_json ->> 'error' IS NOT NULL THEN
        UPDATE meta.connection SET test_status = 'F', test_error = p_json ->> 'error', tested_at = now() WHERE connection_id = p_connection_id;
    ELSIF (p_json ->> 'start_flag')::boolean THEN
        DELETE FROM meta.connection_table_stage WHERE connection_id = p_connection_id;
        DELETE FROM meta.connection_column_stage WHERE connection_id = p_connection_id;
        UPDATE meta.connection SET test_status = 'R', test_error = NULL WHERE connection_id = p_connection_id;
    ELSIF p_json -> 'tables' IS NOT NULL THEN
        INSERT INTO meta.connection_table_stage SELECT p_connection_id, t FROM json_array_elements(p_json -> 'tables') t;
    ELSIF p_json -> 'columns' IS NOT NULL THEN
        INSERT INTO meta.connection_column_stage
        SELECT p_connection_id, c ->> 0, c ->> 1, c ->> 2, (c ->> 3)::int FROM json_array_elements(p_json -> 'columns') c;
    ELSIF (p_json ->> 'complete_flag')::boolean THEN
        UPDATE meta.connection SET test_status = 'P', tested_at = now() WHERE connection_id = p_connection_id;
    END IF;
END
$$;

-- Replaces the connection's catalogue with the staged tables; JDBC columns sent apart join their table.
CREATE FUNCTION meta.prc_process_connection_tables(p_connection_id int)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    DELETE FROM meta.connection_table WHERE connection_id = p_connection_id;
    INSERT INTO meta.connection_table
    SELECT p_connection_id, s.table_object ->> 'table_schema', s.table_object ->> 'table_name', s.table_object ->> 'table_type',
           s.table_object ->> 'description',
           coalesce(s.table_object -> 'columns', (
               SELECT json_agg(json_build_object('column_name', c.column_name, 'data_type', c.data_type))
               FROM meta.connection_column_stage c
               WHERE c.connection_id = p_connection_id AND c.table_schema IS NOT DISTINCT FROM s.table_object ->> 'table_schema'
                 AND c.table_name = s.table_object ->> 'table_name')),
           s.table_object -> 'primary_key', s.table_object -> 'foreign_keys'
    FROM meta.connection_table_stage s WHERE s.connection_id = p_connection_id;
    DELETE FROM meta.connection_table_stage WHERE connection_id = p_connection_id;
    DELETE FROM meta.connection_column_stage WHERE connection_id = p_connection_id;
END
$$;

-- External types of a connection kind as the lake (Hive) types they are read as.
CREATE TABLE sparky.type_map (
    external_name text NOT NULL,
    external_type text NOT NULL,
    hive_type     text NOT NULL,
    PRIMARY KEY (external_name, external_type)
);

INSERT INTO sparky.type_map (external_name, external_type, hive_type) VALUES
    ('snowflake', 'NUMBER', 'decimal(38,12)'), ('snowflake', 'FLOAT', 'double'), ('snowflake', 'TEXT', 'string'),
    ('snowflake', 'BOOLEAN', 'boolean'), ('snowflake', 'DATE', 'date'), ('snowflake', 'TIME', 'string'),
    ('snowflake', 'TIMESTAMP_NTZ', 'timestamp'), ('snowflake', 'TIMESTAMP_LTZ', 'timestamp'),
    ('snowflake', 'TIMESTAMP_TZ', 'timestamp'), ('snowflake', 'BINARY', 'binary'), ('snowflake', 'VARIANT', 'string'),
    ('snowflake', 'OBJECT', 'string'), ('snowflake', 'ARRAY', 'string');

CREATE FUNCTION sparky.get_type_map_by_external_name(in_external_name varchar)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT coalesce(json_agg(json_build_object('external_type', external_type, 'hive_type', hive_type) ORDER BY external_type), '[]')
    FROM sparky.type_map WHERE external_name = in_external_name
$$;

-- The platform queues connection tests, relation profiles and the bulk CDC rebuilds (reset from CDC, and
-- input delete of key and custom_refresh sources) as multi-thread processes: their start() waits on
-- futures that run on the process's own executor.
CREATE FUNCTION meta.u_set_multi_thread_flag()
RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    NEW.multi_thread_flag := NEW.multi_thread_flag OR NEW.operation_type IN ('connection_test', 'relation_profile', 'manual_reset_all_processing_from_cdc')
        OR (NEW.operation_type = 'input_delete' AND NEW.refresh_type IN ('key', 'custom_refresh')) IS TRUE;
    RETURN NEW;
END
$$;

CREATE TRIGGER process_multi_thread_flag BEFORE INSERT ON meta.process
    FOR EACH ROW EXECUTE FUNCTION meta.u_set_multi_thread_flag();
