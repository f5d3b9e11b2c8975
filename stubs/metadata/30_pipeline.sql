-- Stand-in for the platform's metadata database, not the worker's own code. The functions of the
-- lake pipeline's jobs (metadata-calls.md, "parse" and "capture_data_changes"), computed from
-- meta.source and meta.input. Enrichment has no function of its own.

-- The parse settings of an input: its source's file and parsing settings and the input's file name.
CREATE FUNCTION meta.prc_n_start_parse(p_json json)
RETURNS json LANGUAGE plpgsql STABLE AS $$
DECLARE
    result json;
BEGIN
    SELECT json_build_object(
        'file_type', s.file_type,
        'source_file_type', s.source_file_type,
        'source_file_name', i.source_file_name,
        'csv_parsing_parameters', s.csv_parsing_parameters,
        'spark_parsing_parameters', s.spark_parsing_parameters,
        'generate_row_id', s.generate_row_id) INTO result
    FROM meta.input i JOIN meta.source s USING (source_id)
    WHERE i.input_id = (p_json ->> 'input_id')::int;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'input % not found', p_json ->> 'input_id';
    END IF;
    RETURN result;
END
$$;

-- The CDC settings of an input: its source's refresh, key and range settings, the ore columns
-- (the source's raw attributes) and the input's file name, extract time and known row count;
-- keys without a value are left out.
CREATE FUNCTION sparky.cdc_get_params(p_input_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT coalesce((
        SELECT json_strip_nulls(json_build_object(
            'source_id', s.source_id,
            'refresh_type', s.refresh_type,
            'key_columns', s.key_columns,
            'range_columns', s.range_columns,
            'exclude_from_cdc', s.exclude_from_cdc,
            'source_metadata', (SELECT coalesce(json_agg(json_build_object('name', ra.column_alias) ORDER BY ra.raw_attribute_id), '[]')
                                FROM meta.raw_attribute ra WHERE ra.source_id = s.source_id),
            'date_format', s.date_format,
            'record_count', i.record_count,
            'get_date_from_file_name', s.get_date_from_file_name,
            'source_file_name', i.source_file_name,
            'extract_datetime', i.extract_datetime::timestamp,
            'agent_flag', s.agent_flag,
            'connection_type', s.connection_type,
            'parser', s.parser))
        FROM meta.input i JOIN meta.source s USING (source_id)
        WHERE i.input_id = p_input_id),
        json_build_object('error', format('Input %s does not exist', p_input_id)))
$$;

-- Stores an input's CDC result: its tracking fields and record counts, and its row count.
CREATE FUNCTION sparky.cdc_update_cdc_status(p_json json)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    UPDATE meta.input
    SET cdc_status = p_json -> 'cdc_status',
        record_count = (p_json ->> 'record_count')::bigint
    WHERE input_id = (p_json ->> 'input_id')::int;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'input % not found', p_json ->> 'input_id';
    END IF;
END
$$;
