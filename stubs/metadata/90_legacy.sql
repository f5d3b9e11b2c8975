-- Stand-in for the platform's metadata database, not the worker's own code. The functions of the
-- legacy (Hive) jobs (metadata-calls.md 5.1 Hive path and 7): the Hive hub tables of a source whose
-- hive_catalog_flag is set (hive_metastore.<databricks-db-name>.hub_<id> and hub_history_<id>,
-- files under <data-lake-path>/source_<id>/hub), its hub view, and the inputs the legacy refresh,
-- recalculation and delete jobs work on. Computed from meta.source, meta.input and meta.process.

-- A system configuration value as text.
CREATE FUNCTION meta.u_system_value(p_key text)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT value #>> '{}' FROM meta.system_configuration WHERE key = p_key
$$;

-- The Hive hub tables of a source by its refresh type: (name, partition columns, format, folder).
-- full keeps every input in hub_history_<id> (hub_<id> is a view over its latest input); key keeps
-- the current rows in hub_<id> and each input's rows in hub_history_<id>; custom_refresh and
-- stream sources have a Delta hub_<id>; the others a hub_<id> partitioned by input.
CREATE FUNCTION meta.u_hive_hub_tables(p_source_id int)
RETURNS TABLE (table_name text, partitions text[], format text, folder text) LANGUAGE sql STABLE AS $$
    SELECT t.table_name, t.partitions, t.format, t.folder FROM meta.source s, LATERAL (VALUES
        ('hub_history_' || s.source_id, ARRAY['s_input_id'], 'parquet', 'current', s.refresh_type = 'full'),
        ('hub_' || s.source_id, ARRAY[]::text[], 'parquet', 'current', s.refresh_type = 'key' AND s.processing_type = 'batch'),
        ('hub_history_' || s.source_id, ARRAY['s_input_id'], 'parquet', 'history', s.refresh_type = 'key' AND s.processing_type = 'batch'),
        ('hub_' || s.source_id, ARRAY(SELECT json_array_elements_text(coalesce(s.cdc_refresh_parameters -> 'partition_columns', '[]'))),
            'delta', 'current', s.refresh_type = 'custom_refresh' OR s.processing_type = 'stream'),
        ('hub_' || s.source_id, ARRAY['s_input_id'], 'parquet', 'current',
            s.refresh_type IN ('none', 'timestamp', 'sequence') AND s.processing_type = 'batch')
    ) t(table_name, partitions, format, folder, used)
    WHERE s.source_id = p_source_id AND t.used
$$;

-- DDL that brings a Hive source's hub tables in line with its metadata (the hub columns of
-- meta.u_lake_table_columns), given the Spark schema (JSON) of the table the worker checked, or {}
-- when it does not exist: the Hive database and CREATE TABLE for new tables, ADD COLUMNS for new
-- columns, select expressions that rewrite the table when a column's type changed, and the
-- partition columns of a custom_refresh hub.
CREATE FUNCTION sparky.get_source_schema_changes(p_source_id int, p_process_id int, p_schema json)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE
    db          text := meta.u_system_value('databricks-db-name');
    src         meta.source;
    added       text;
    retyped     boolean;
    scripts     text[];
    select_expr text[];
BEGIN
    SELECT * INTO src FROM meta.source WHERE source_id = p_source_id;
    IF p_schema::jsonb -> 'fields' IS NULL THEN
        SELECT array_prepend(format('CREATE SCHEMA IF NOT EXISTS %s', db), array_agg(format(
                   'CREATE TABLE IF NOT EXISTS %s.%s (%s) USING %s %s LOCATION ''%s/source_%s/hub/%s''',
                   db, t.table_name,
                   (SELECT string_agg(format('`%s` %s', c.name, c.data_type), ', ') FROM meta.u_lake_table_columns(p_source_id, 'ingot') c),
                   t.format, CASE WHEN t.partitions <> '{}' THEN format('PARTITIONED BY (%s)', array_to_string(t.partitions, ', ')) ELSE '' END,
                   meta.u_system_value('data-lake-path'), p_source_id, t.folder)))
        INTO scripts FROM meta.u_hive_hub_tables(p_source_id) t;
    ELSE
        WITH cur AS (
            SELECT lower(f ->> 'name') name, meta.u_spark_ddl_type(f -> 'type') data_type
            FROM jsonb_array_elements(p_schema::jsonb -> 'fields') f
        )
        SELECT string_agg(format('`%s` %s', c.name, c.data_type), ', ') FILTER (WHERE cur.name IS NULL),
               coalesce(bool_or(cur.data_type <> c.data_type), false)
        INTO added, retyped
        FROM meta.u_lake_table_columns(p_source_id, 'ingot') c LEFT JOIN cur USING (name);
        IF added IS NOT NULL THEN
            SELECT array_agg(format('ALTER TABLE %s.%s ADD COLUMNS (%s)', db, t.table_name, added))
            INTO scripts FROM meta.u_hive_hub_tables(p_source_id) t;
        END IF;
        IF retyped THEN
            SELECT array_agg(format('CAST(`%s` AS %s) AS `%s`', name, data_type, name)) INTO select_expr
            FROM meta.u_lake_table_columns(p_source_id, 'ingot');
        END IF;
    END IF;
    RETURN json_strip_nulls(json_build_object(
        'scripts', scripts,
        'select_expr', select_expr,
        'partitions', CASE WHEN src.refresh_type = 'custom_refresh'
                           THEN (SELECT to_json(partitions) FROM meta.u_hive_hub_tables(p_source_id) LIMIT 1) END));
END
$$;

-- The dependent stream outputs of a source (outputs whose processes read it), or NULL.
CREATE FUNCTION sparky.get_stream_outputs(p_source_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_agg(DISTINCT output_id) FROM meta.process
    WHERE source_id = p_source_id AND output_id IS NOT NULL
$$;

-- A Hive source's user-defined hub view: hive_metastore.<databricks-db-name>.<hub_view_name>
-- (view_name is left out when the source has none).
CREATE FUNCTION sparky.get_view_name(p_source_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_strip_nulls(json_build_object('schema_name', meta.u_system_value('databricks-db-name'), 'view_name', hub_view_name))
    FROM meta.source WHERE source_id = p_source_id
$$;

-- The latest completed input of a source.
CREATE FUNCTION sparky.get_last_source_input(p_source_id int)
RETURNS int LANGUAGE sql STABLE AS $$
    SELECT max(input_id) FROM meta.input WHERE source_id = p_source_id AND status_code = 'P'
$$;

-- For deleting inputs of a full-refresh source: drop the hub view when no completed input remains,
-- else repoint it to the latest remaining input when the latest one is being deleted.
CREATE FUNCTION sparky.get_next_full_input_id(p_json json)
RETURNS json LANGUAGE sql STABLE AS $$
    WITH deleted AS (SELECT value::int input_id FROM json_array_elements_text(p_json -> 'input_ids')),
    inputs AS (
        SELECT i.input_id, i.input_id IN (SELECT input_id FROM deleted) deleted FROM meta.input i
        WHERE i.status_code = 'P' AND i.source_id = (SELECT source_id FROM meta.input WHERE input_id = (SELECT min(input_id) FROM deleted))
    )
    SELECT json_strip_nulls(json_build_object(
        'drop_view_flag', NOT EXISTS (SELECT FROM inputs WHERE NOT deleted),
        'new_input_id', CASE WHEN (SELECT deleted FROM inputs ORDER BY input_id DESC LIMIT 1)
                             THEN (SELECT max(input_id) FROM inputs WHERE NOT deleted) END))
$$;
