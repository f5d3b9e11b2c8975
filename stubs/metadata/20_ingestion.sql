-- Stand-in for the platform's metadata database, not the worker's own code. The functions of the
-- ingestion jobs (metadata-calls.md, "ingestion"), computed from meta.source, meta.input and
-- meta.process.

-- The source query with its incremental watermark filled in: <latest_timestamp> becomes the
-- latest max_date that capture data changes stored for the source's inputs (1900-01-01 before
-- the first), <latest_sequence> the latest max_sequence (0). The 'tz' delimiter writes the
-- timestamp as yyyy-MM-ddTHH:mm:ssZ (SOQL), anything else as a quoted SQL literal.
CREATE FUNCTION meta.svc_ingestion_query(p_source_id int, p_datetime_format_delimiter varchar)
RETURNS json LANGUAGE plpgsql STABLE AS $$
DECLARE
    src meta.source;
    latest timestamp;
BEGIN
    SELECT * INTO src FROM meta.source WHERE source_id = p_source_id;
    IF NOT FOUND THEN
        RETURN json_build_object('error', format('Source %s does not exist', p_source_id));
    END IF;
    IF src.source_query IS NULL THEN
        RETURN '{}';
    END IF;
    SELECT coalesce(max((cdc_status ->> 'max_date')::timestamp), '1900-01-01') INTO latest
    FROM meta.input WHERE source_id = p_source_id;
    RETURN json_build_object('query', replace(replace(src.source_query,
        '<latest_timestamp>', CASE WHEN p_datetime_format_delimiter = 'tz' THEN to_char(latest, 'YYYY-MM-DD"T"HH24:MI:SS"Z"')
                                   ELSE quote_literal(to_char(latest, 'YYYY-MM-DD HH24:MI:SS')) END),
        '<latest_sequence>', (SELECT coalesce(max((cdc_status ->> 'max_sequence')::bigint), 0)::text
                              FROM meta.input WHERE source_id = p_source_id)));
END
$$;

-- The end of a non-file ingestion: the input gets its status, extract time, size and row count,
-- an event ingestion's input its next offsets (80_events.sql), and the ingestion process ends
-- with the same status and counts.
CREATE FUNCTION meta.prc_iw_in_update_input_record(p_json json)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    UPDATE meta.input
    SET status_code = p_json ->> 'ingestion_status_code',
        extract_datetime = (p_json ->> 'extract_datetime')::timestamptz,
        file_size = (p_json ->> 'file_size')::bigint,
        record_count = (p_json -> 'row_counts' ->> 'Total')::bigint,
        row_counts = p_json -> 'row_counts',
        process_id = (p_json ->> 'process_id')::int
    WHERE input_id = (p_json ->> 'input_id')::int;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'input % not found', p_json ->> 'input_id';
    END IF;
    PERFORM sparky.store_event_offsets((p_json ->> 'input_id')::int);
    PERFORM sparky.end_process((p_json ->> 'process_id')::int, p_json ->> 'ingestion_status_code', p_json -> 'row_counts', '{}');
END
$$;

-- A loopback ingestion's input: the process's input_id, created for its source if missing.
CREATE FUNCTION sparky.create_input(p_json json)
RETURNS int LANGUAGE sql AS $$
    INSERT INTO meta.input (input_id, source_id, process_id)
    SELECT input_id, source_id, process_id FROM meta.process WHERE process_id = (p_json ->> 'process_id')::int
    ON CONFLICT (input_id) DO UPDATE SET process_id = excluded.process_id
    RETURNING input_id
$$;

-- The hub view a loopback source reads: that of its loopback_source_id.
CREATE FUNCTION sparky.get_loopback_parameters(p_json json)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_build_object('schema_name', split_part(meta.u_hub_view_name(loopback_source_id), '.', 2),
                             'view_name', split_part(meta.u_hub_view_name(loopback_source_id), '.', 3))
    FROM meta.source WHERE source_id = (p_json ->> 'source_id')::int
$$;

-- One input per ingested file: the first file of a run takes the process's own input when it
-- has no file yet, every other file gets a new input of the source.
CREATE FUNCTION sparky.upsert_input_record(p_process_id int, p_first_input_flag boolean, p_source_file_name varchar,
                                           p_received_datetime bigint, p_file_size bigint)
RETURNS int LANGUAGE plpgsql AS $$
DECLARE
    prc meta.process;
    id  int;
BEGIN
    SELECT * INTO prc FROM meta.process WHERE process_id = p_process_id;
    IF p_first_input_flag THEN
        UPDATE meta.input
        SET source_file_name = p_source_file_name, received_datetime = to_timestamp(p_received_datetime / 1000.0),
            file_size = p_file_size, process_id = p_process_id
        WHERE input_id = prc.input_id AND source_file_name IS NULL
        RETURNING input_id INTO id;
    END IF;
    IF id IS NULL THEN
        INSERT INTO meta.input (source_id, process_id, source_file_name, received_datetime, file_size)
        VALUES (prc.source_id, p_process_id, p_source_file_name, to_timestamp(p_received_datetime / 1000.0), p_file_size)
        RETURNING input_id INTO id;
    END IF;
    RETURN id;
END
$$;

-- Attaches the inputs of a file ingestion to its process: P when it succeeded, F when it failed.
CREATE FUNCTION sparky.upsert_ingestion_process(p_process_id int, p_failed_flag boolean, p_input_ids int[])
RETURNS void LANGUAGE sql AS $$
    UPDATE meta.input
    SET process_id = p_process_id, status_code = CASE WHEN p_failed_flag THEN 'F' ELSE 'P' END,
        extract_datetime = coalesce(received_datetime, now())
    WHERE input_id = ANY (p_input_ids)
$$;
