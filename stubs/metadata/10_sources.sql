-- Stand-in for the platform's metadata database, not the worker's own code. Sources, their raw
-- attributes, enrichment rules and inputs, and the functions every job shares: the hub/lake table
-- check (metadata-calls.md 5.1) and schema normalisation with raw-attribute type extension (5.2).
-- Every answer is computed from these tables.

-- A source. refresh_type: full | key | timestamp | sequence | none | custom_refresh | unmanaged.
CREATE TABLE meta.source (
    source_id               serial PRIMARY KEY,
    source_name             text,
    refresh_type            text NOT NULL DEFAULT 'full',
    processing_type         text NOT NULL DEFAULT 'batch',
    hive_catalog_flag       boolean NOT NULL DEFAULT false,
    connection_type         text,
    connection_id           int,
    -- ingestion: the source query (svc_ingestion_query) or a loopback's source (get_loopback_parameters)
    source_query            text,
    loopback_source_id      int,
    select_list             json NOT NULL DEFAULT '["*"]',
    -- capture data changes
    key_columns             json,
    range_columns           json,
    exclude_from_cdc        json,
    date_format             text,
    get_date_from_file_name boolean NOT NULL DEFAULT false,
    agent_flag              boolean NOT NULL DEFAULT false,
    parser                  text,
    -- parse
    file_type               text,
    source_file_type        text NOT NULL DEFAULT 'single_file',
    csv_parsing_parameters  json NOT NULL DEFAULT '{}',
    spark_parsing_parameters json NOT NULL DEFAULT '{}',
    generate_row_id         boolean NOT NULL DEFAULT false,
    -- refresh and hub
    cdc_refresh_parameters  json NOT NULL DEFAULT '{}',
    cost_parameters         json NOT NULL DEFAULT '{}',
    hub_table_size          bigint,
    hub_view_name           text,
    force_hub_check         boolean NOT NULL DEFAULT false
);

-- Raw attributes, registered by prc_n_normalize_raw_attribute. data_type is a Spark DDL type;
-- pending_data_type a wider type waiting for extend_raw_attribute.
CREATE TABLE meta.raw_attribute (
    raw_attribute_id   serial PRIMARY KEY,
    source_id          int NOT NULL REFERENCES meta.source ON DELETE CASCADE,
    raw_attribute_name text NOT NULL,
    column_alias       text NOT NULL,
    data_type          text NOT NULL,
    pending_data_type  text,
    extend_status      text,
    UNIQUE (source_id, raw_attribute_name)
);

-- Which inputs brought which raw attributes (prc_n_normalize_raw_attribute), for the orphan cleanup.
CREATE TABLE meta.input_raw_attribute (
    input_id         int NOT NULL,
    raw_attribute_id int NOT NULL REFERENCES meta.raw_attribute ON DELETE CASCADE,
    PRIMARY KEY (input_id, raw_attribute_id)
);

-- Enrichment rules: the columns an enrichment query adds to the alloy table (and so to the hub).
CREATE TABLE meta.enrichment (
    enrichment_id  serial PRIMARY KEY,
    source_id      int NOT NULL REFERENCES meta.source ON DELETE CASCADE,
    attribute_name text NOT NULL,
    expression     text NOT NULL,
    data_type      text NOT NULL
);

-- Inputs of a source. status_code: the ingestion status (P, Z, F) or null while pending.
CREATE TABLE meta.input (
    input_id            serial PRIMARY KEY,
    source_id           int NOT NULL REFERENCES meta.source ON DELETE CASCADE,
    process_id          int,
    status_code         text,
    source_file_name    text,
    received_datetime   timestamptz,
    extract_datetime    timestamptz,
    file_size           bigint,
    record_count        bigint,
    row_counts          json,
    cdc_status          json,
    effective_range     json,
    effective_record_count bigint,
    event_offsets       json,
    created_at          timestamptz NOT NULL DEFAULT now()
);

-- Hub schema locks: one process at a time alters or rewrites a source's tables.
CREATE TABLE meta.hub_schema_lock (
    source_id  int PRIMARY KEY,
    process_id int NOT NULL,
    locked_at  timestamptz NOT NULL DEFAULT now()
);

-- A Spark type in its JSON form (DataType.json) as the DDL type the lake tables use; decimals
-- become decimal(38,12), as the worker casts them.
CREATE FUNCTION meta.u_spark_ddl_type(t jsonb)
RETURNS text LANGUAGE plpgsql IMMUTABLE AS $$
BEGIN
    IF jsonb_typeof(t) = 'string' THEN
        RETURN CASE
            WHEN t #>> '{}' LIKE 'decimal%' THEN 'decimal(38,12)'
            WHEN t #>> '{}' = 'long' THEN 'bigint'
            WHEN t #>> '{}' = 'integer' THEN 'int'
            WHEN t #>> '{}' = 'short' THEN 'smallint'
            WHEN t #>> '{}' = 'byte' THEN 'tinyint'
            WHEN t #>> '{}' = 'timestamp_ntz' THEN 'timestamp'
            ELSE t #>> '{}' END;
    END IF;
    RETURN CASE t ->> 'type'
        WHEN 'struct' THEN (SELECT 'struct<' || string_agg(format('`%s`:%s', f ->> 'name', meta.u_spark_ddl_type(f -> 'type')), ',' ORDER BY n) || '>'
                            FROM jsonb_array_elements(t -> 'fields') WITH ORDINALITY AS a(f, n))
        WHEN 'array' THEN 'array<' || meta.u_spark_ddl_type(t -> 'elementType') || '>'
        WHEN 'map' THEN 'map<' || meta.u_spark_ddl_type(t -> 'keyType') || ',' || meta.u_spark_ddl_type(t -> 'valueType') || '>'
    END;
END
$$;

-- Whether values of type narrow fit type wide unchanged through a cast.
CREATE FUNCTION meta.u_type_widens(narrow text, wide text)
RETURNS boolean LANGUAGE sql IMMUTABLE AS $$
    SELECT narrow = wide OR wide = 'string' OR (narrow, wide) IN (
        ('tinyint', 'smallint'), ('tinyint', 'int'), ('tinyint', 'bigint'), ('smallint', 'int'), ('smallint', 'bigint'),
        ('int', 'bigint'), ('tinyint', 'decimal(38,12)'), ('smallint', 'decimal(38,12)'), ('int', 'decimal(38,12)'),
        ('bigint', 'decimal(38,12)'), ('tinyint', 'double'), ('smallint', 'double'), ('int', 'double'),
        ('bigint', 'double'), ('float', 'double'), ('decimal(38,12)', 'double'), ('date', 'timestamp'))
$$;

-- The columns of one of a source's lake tables (ore, mineral, alloy, ingot), in order.
CREATE FUNCTION meta.u_lake_table_columns(p_source_id int, p_table text)
RETURNS TABLE (name text, data_type text) LANGUAGE plpgsql STABLE AS $$
DECLARE
    src meta.source;
BEGIN
    SELECT * INTO src FROM meta.source WHERE source_id = p_source_id;
    RETURN QUERY
        SELECT c.name, c.data_type FROM (
            SELECT 1 g, raw_attribute_id o, lower(column_alias) name, ra.data_type FROM meta.raw_attribute ra WHERE source_id = p_source_id
            UNION ALL SELECT 2, 0, 's_row_id', 'bigint'
            UNION ALL SELECT 3, s.o, s.name, s.data_type FROM (VALUES
                (1, 's_hash', 'int', 'key'), (2, 's_key', 'string', 'key'), (3, 's_update_timestamp', 'timestamp', 'key'),
                (1, 's_timestamp', 'timestamp', 'timestamp'), (1, 's_sequence', 'bigint', 'sequence'), (1, 's_key', 'string', 'full'),
                (5, 's_duplicate_rank', 'int', 'key'), (6, 's_record_status_code', 'string', 'key')) s(o, name, data_type, refresh_type)
                WHERE lower(p_table) <> 'ore' AND s.refresh_type = src.refresh_type
            UNION ALL SELECT 4, 0, 's_input_id', 'int'
            UNION ALL SELECT 5, enrichment_id, lower(attribute_name), e.data_type FROM meta.enrichment e
                WHERE e.source_id = p_source_id AND lower(p_table) IN ('alloy', 'ingot')
        ) c ORDER BY c.g, c.o;
END
$$;

-- The columns of a stage's per-input files (the lake table's columns but s_input_id, which the
-- readers derive from each file's path).
CREATE FUNCTION meta.u_get_current_source_metadata(p_source_id int, p_table_type varchar)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT coalesce(json_agg(json_build_object('name', name, 'data_type', data_type)), '[]')
    FROM meta.u_lake_table_columns(p_source_id, p_table_type) WHERE name <> 's_input_id'
$$;

-- The sources whose lake tables must be current before a process runs: its own source and any
-- source flagged by force_hub_table_check. Hive sources are refreshed too.
CREATE FUNCTION meta.u_get_required_hub_table_sources(p_process_id int, p_force_flag boolean)
RETURNS json LANGUAGE sql AS $$
    WITH p AS (SELECT * FROM meta.process WHERE process_id = p_process_id),
    s AS (
        SELECT src.* FROM meta.source src, p
        WHERE src.source_id = p.source_id OR src.force_hub_check
    ), cleared AS (
        UPDATE meta.source SET force_hub_check = false WHERE source_id IN (SELECT source_id FROM s) AND force_hub_check
    )
    SELECT json_build_object(
        'hub_check', coalesce((SELECT json_agg(source_id ORDER BY source_id) FROM s), '[]'),
        'refresh', coalesce((SELECT json_agg(source_id ORDER BY source_id) FROM s WHERE hive_catalog_flag), '[]'))
$$;

CREATE FUNCTION sparky.force_hub_table_check(p_source_id int)
RETURNS void LANGUAGE sql AS $$
    UPDATE meta.source SET force_hub_check = true WHERE source_id = p_source_id
$$;

CREATE FUNCTION meta.svc_select1_source(p_source_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_build_object(
        'source_id', source_id,
        'refresh_type', refresh_type,
        'processing_type', processing_type,
        'hive_catalog_flag', hive_catalog_flag,
        'hub_table_size', hub_table_size,
        'cost_parameters', cost_parameters,
        'cdc_refresh_parameters', cdc_refresh_parameters)
    FROM meta.source WHERE source_id = p_source_id
$$;

-- The hub view of a source: lake.hub.<hub_view_name or source_<id>>.
CREATE FUNCTION meta.u_hub_view_name(p_source_id int)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT format('%s.hub.%s', (SELECT value #>> '{}' FROM meta.system_configuration WHERE key = 'datalake-db-name'),
                  coalesce(hub_view_name, 'source_' || source_id))
    FROM meta.source WHERE source_id = p_source_id
$$;

-- DDL that brings one lake table (p_table: ORE, MINERAL, ALLOY, INGOT) in line with the source's
-- metadata, given the table's current Spark schema (JSON) or {} when it does not exist: CREATE
-- TABLE for a new table, ADD COLUMNS for new columns, and select expressions that rewrite the
-- table when a column's type changed (not for a recalculation of the source's own hub).
CREATE FUNCTION sparky.get_source_schema_changes_unity(p_source_id int, p_table varchar, p_schema json, p_overwrite_table boolean)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE
    tbl         text := format('%s.%s._%s', (SELECT value #>> '{}' FROM meta.system_configuration WHERE key = 'datalake-db-name'), lower(p_table), p_source_id);
    scripts     text[] := '{}';
    select_expr text[] := '{}';
    added       text;
BEGIN
    IF p_schema::jsonb -> 'fields' IS NULL THEN
        scripts := ARRAY[format('CREATE TABLE IF NOT EXISTS %s (%s) USING DELTA TBLPROPERTIES (''delta.columnMapping.mode'' = ''name'')', tbl,
            (SELECT string_agg(format('`%s` %s', name, data_type), ', ') FROM meta.u_lake_table_columns(p_source_id, p_table)))];
    ELSE
        WITH cur AS (
            SELECT lower(f ->> 'name') name, meta.u_spark_ddl_type(f -> 'type') data_type
            FROM jsonb_array_elements(p_schema::jsonb -> 'fields') f
        )
        SELECT string_agg(format('`%s` %s', c.name, c.data_type), ', ') INTO added
        FROM meta.u_lake_table_columns(p_source_id, p_table) c WHERE c.name NOT IN (SELECT name FROM cur);
        IF added IS NOT NULL THEN
            scripts := ARRAY[format('ALTER TABLE %s ADD COLUMNS (%s)', tbl, added)];
        END IF;
        IF (p_overwrite_table OR upper(p_table) <> 'INGOT') AND EXISTS (
            SELECT FROM meta.u_lake_table_columns(p_source_id, p_table) c
            JOIN (SELECT lower(f ->> 'name') name, meta.u_spark_ddl_type(f -> 'type') data_type
                  FROM jsonb_array_elements(p_schema::jsonb -> 'fields') f) cur USING (name)
            WHERE cur.data_type <> c.data_type) THEN
            SELECT array_agg(format('CAST(`%s` AS %s) AS `%s`', name, data_type, name)) INTO select_expr
            FROM meta.u_lake_table_columns(p_source_id, p_table);
        END IF;
    END IF;
    RETURN json_build_object('scripts', scripts, 'select_expr', select_expr,
                             'hub_table_name', tbl, 'view_name', meta.u_hub_view_name(p_source_id));
END
$$;

-- Granted when no other process holds the source's lock.
CREATE FUNCTION meta.svc_get_hub_schema_lock(p_source_id int, p_process_id int, p_update_schema boolean)
RETURNS boolean LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO meta.hub_schema_lock (source_id, process_id) VALUES (p_source_id, p_process_id)
    ON CONFLICT (source_id) DO UPDATE SET locked_at = now()
        WHERE meta.hub_schema_lock.process_id = p_process_id;
    RETURN FOUND;
END
$$;

CREATE FUNCTION sparky.unlock_hub_schema(p_source_id int, p_process_id int)
RETURNS void LANGUAGE sql AS $$
    DELETE FROM meta.hub_schema_lock WHERE source_id = p_source_id AND process_id = p_process_id
$$;

CREATE FUNCTION sparky.get_select_list(p_source_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT select_list FROM meta.source WHERE source_id = p_source_id
$$;

-- Registers an input's raw attributes. A new attribute is added under a lower-case alias; a
-- narrower type than the registered one is upcast; a wider one waits for extend_raw_attribute.
-- The lake's system columns (read from a hub view by a loopback) are not raw attributes: they
-- are left out, so the normalised frame drops them.
CREATE FUNCTION meta.prc_n_normalize_raw_attribute(p_json json)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE
    src_id  int := (p_json ->> 'source_id')::int;
    att     jsonb;
    ra      meta.raw_attribute;
    typ     text;
    changed boolean := false;
    result  jsonb := '[]';
BEGIN
    IF NOT EXISTS (SELECT FROM meta.source WHERE source_id = src_id) THEN
        RETURN json_build_object('error', format('Source %s does not exist', src_id));
    END IF;
    FOR att IN SELECT * FROM jsonb_array_elements(p_json::jsonb -> 'raw_attributes') a
               WHERE lower(a ->> 'name') NOT IN ('s_input_id', 's_hash', 's_key', 's_update_timestamp', 's_timestamp',
                                                 's_sequence', 's_duplicate_rank', 's_record_status_code') LOOP
        typ := meta.u_spark_ddl_type(att -> 'schema');
        SELECT * INTO ra FROM meta.raw_attribute WHERE source_id = src_id AND raw_attribute_name = att ->> 'name';
        IF NOT FOUND THEN
            INSERT INTO meta.raw_attribute (source_id, raw_attribute_name, column_alias, data_type)
            VALUES (src_id, att ->> 'name', lower(regexp_replace(att ->> 'name', '[^A-Za-z0-9_]', '_', 'g')), typ)
            RETURNING * INTO ra;
            changed := true;
        ELSIF ra.data_type <> typ AND NOT meta.u_type_widens(typ, ra.data_type) THEN
            UPDATE meta.raw_attribute SET pending_data_type = typ, extend_status = NULL
            WHERE raw_attribute_id = ra.raw_attribute_id;
        END IF;
        INSERT INTO meta.input_raw_attribute SELECT (p_json ->> 'input_id')::int, ra.raw_attribute_id
        WHERE p_json ->> 'input_id' IS NOT NULL ON CONFLICT DO NOTHING;
        result := result || jsonb_build_object(
            'raw_attribute_name', ra.raw_attribute_name,
            'column_alias', ra.column_alias,
            'hive_ddl_type', ra.data_type,
            'upcast_expr', CASE WHEN ra.data_type <> typ AND meta.u_type_widens(typ, ra.data_type)
                                THEN format('CAST(`%s` AS %s)', ra.raw_attribute_name, ra.data_type) END);
    END LOOP;
    RETURN json_build_object('normalized_metadata', result, 'schema_changed_flag', changed);
END
$$;

-- The attributes waiting for a wider type, or NULL when there are none.
CREATE FUNCTION sparky.extend_raw_attribute_check(p_source_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_agg(json_build_object('raw_attribute_id', raw_attribute_id, 'datatype_schema', pending_data_type))
    FROM meta.raw_attribute
    WHERE source_id = p_source_id AND pending_data_type IS NOT NULL AND extend_status IS NULL
$$;

-- Tests an attribute's type change against the enrichment rules that use it. Level 0 returns the
-- rules' expressions over the sample view `datatypes`, with the attribute replaced by a sample
-- column of its new type; the next level gets them back with their result type or error.
CREATE FUNCTION meta.u_test_downstream_rules(p_root_id varchar, p_level int, p_list json)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE
    ra meta.raw_attribute;
    sample text;
    expressions json;
BEGIN
    SELECT * INTO ra FROM meta.raw_attribute WHERE raw_attribute_id = substr(p_root_id, 3)::int;
    IF p_level > 0 THEN
        IF EXISTS (SELECT FROM json_array_elements(p_list) e WHERE e ->> 'error' IS NOT NULL) THEN
            RETURN json_build_object('errors', (SELECT json_agg(e) FROM json_array_elements(p_list) e WHERE e ->> 'error' IS NOT NULL));
        END IF;
        RETURN json_build_object('complete', true);
    END IF;
    sample := CASE WHEN ra.pending_data_type LIKE 'decimal%' THEN 'decimal' ELSE ra.pending_data_type END;
    SELECT json_agg(json_build_object('enrichment_id', enrichment_id, 'expression',
               format('SELECT %s col1 FROM datatypes', regexp_replace(expression, '\m' || ra.column_alias || '\M', format('`%s`', sample), 'gi'))))
    INTO expressions
    FROM meta.enrichment WHERE source_id = ra.source_id AND expression ~* ('\m' || ra.column_alias || '\M');
    IF expressions IS NULL THEN
        RETURN json_build_object('complete', true);
    END IF;
    RETURN json_build_object('expressions', expressions);
END
$$;

-- P applies the wider type, F marks the extension failed.
CREATE FUNCTION sparky.extend_raw_attribute(p_raw_attribute_id int, p_status varchar, p_process_id int)
RETURNS void LANGUAGE sql AS $$
    UPDATE meta.raw_attribute
    SET data_type = CASE WHEN p_status = 'P' THEN pending_data_type ELSE data_type END,
        pending_data_type = CASE WHEN p_status = 'P' THEN NULL ELSE pending_data_type END,
        extend_status = CASE WHEN p_status = 'P' THEN NULL ELSE p_status END
    WHERE raw_attribute_id = p_raw_attribute_id
$$;
