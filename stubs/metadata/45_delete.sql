-- Stand-in for the platform's metadata database, not the worker's own code. Deleting inputs and
-- resetting a source's processing from its CDC table (metadata-calls.md 5.4 and the jobs
-- input_delete and manual_reset_all_processing_from_cdc), computed from meta.process, meta.source,
-- meta.input and meta.raw_attribute.

-- The input ids a process's parameters name (input_ids), or none.
CREATE FUNCTION meta.u_process_input_ids(p_parameters json)
RETURNS SETOF int LANGUAGE sql IMMUTABLE AS $$
    SELECT json_array_elements_text(CASE WHEN json_typeof(p_parameters -> 'input_ids') = 'array' THEN p_parameters -> 'input_ids' END)::int
$$;

-- True when the process deletes every input of its source.
CREATE FUNCTION sparky.delete_all_check(p_process_id int)
RETURNS boolean LANGUAGE sql STABLE AS $$
    SELECT NOT EXISTS (
        SELECT FROM meta.process p JOIN meta.input i USING (source_id)
        WHERE p.process_id = p_process_id AND i.input_id NOT IN (SELECT meta.u_process_input_ids(p.parameters)))
$$;

-- Deletes the inputs of the process's source that its input_ids name.
CREATE FUNCTION sparky.delete_input_metadata(p_process_id int)
RETURNS void LANGUAGE sql AS $$
    DELETE FROM meta.input i USING meta.process p
    WHERE p.process_id = p_process_id AND i.source_id = p.source_id
      AND i.input_id IN (SELECT meta.u_process_input_ids(p.parameters))
$$;

-- Deletes the source's raw attributes that inputs brought in but no remaining input has.
CREATE FUNCTION meta.svc_delete_orphan_raw_attributes(p_source_id int)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE
    deleted int;
BEGIN
    DELETE FROM meta.raw_attribute ra
    WHERE ra.source_id = p_source_id
      AND EXISTS (SELECT FROM meta.input_raw_attribute l WHERE l.raw_attribute_id = ra.raw_attribute_id)
      AND NOT EXISTS (SELECT FROM meta.input_raw_attribute l JOIN meta.input i USING (input_id)
                      WHERE l.raw_attribute_id = ra.raw_attribute_id);
    GET DIAGNOSTICS deleted = ROW_COUNT;
    RETURN json_build_object('result', format('Deleted %s orphan raw attribute(s) of source %s', deleted, p_source_id));
END
$$;

-- The completed (P) inputs of a source that a reset rebuilds from, in input order, leaving out
-- the delete_input_ids of p_params; NULL when none remain.
CREATE FUNCTION meta.u_cdc_remaining_inputs(p_source_id int, p_params json)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_agg(json_build_object('input_id', input_id,
                                      'extract_datetime', to_char(extract_datetime, 'YYYY-MM-DD HH24:MI:SS.US'),
                                      'source_file_name', source_file_name) ORDER BY input_id)
    FROM meta.input
    WHERE source_id = p_source_id AND status_code = 'P'
      AND input_id NOT IN (SELECT meta.u_process_input_ids(json_build_object('input_ids', p_params -> 'delete_input_ids')))
$$;

-- True when inputs are being deleted and none of them holds effective (hub) records, so the
-- hub need not be rebuilt.
CREATE FUNCTION meta.u_cdc_metadata_only(p_params json)
RETURNS boolean LANGUAGE sql STABLE AS $$
    WITH d AS (SELECT meta.u_process_input_ids(json_build_object('input_ids', p_params -> 'delete_input_ids')) input_id)
    SELECT EXISTS (SELECT FROM d)
       AND NOT EXISTS (SELECT FROM meta.input i JOIN d USING (input_id) WHERE coalesce(i.effective_record_count, 0) > 0)
$$;

-- What a key source's bulk CDC rebuild needs: the remaining inputs, the raw attributes as
-- {name, dataType}, the key, date (range) and excluded columns and the date settings.
CREATE FUNCTION sparky.cdc_get_params_key_source(p_source_id int, p_params json)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_build_object(
        'input_ids', meta.u_cdc_remaining_inputs(p_source_id, p_params),
        'raw_attributes', (SELECT coalesce(json_agg(json_build_object('name', column_alias, 'dataType', data_type) ORDER BY raw_attribute_id), '[]')
                           FROM meta.raw_attribute WHERE source_id = p_source_id),
        'metadata_only_flag', meta.u_cdc_metadata_only(p_params),
        'date_column', s.range_columns,
        'key_columns', s.key_columns,
        'exclude_from_cdc', s.exclude_from_cdc,
        'date_format', s.date_format,
        'get_date_from_file_name', s.get_date_from_file_name)
    FROM meta.source s WHERE s.source_id = p_source_id
$$;

-- What a custom refresh source's rebuild needs: the remaining inputs and its delete query and
-- append filter.
CREATE FUNCTION sparky.cdc_get_params_custom_refresh_source(p_source_id int, p_params json)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_build_object(
        'input_ids', meta.u_cdc_remaining_inputs(p_source_id, p_params),
        'metadata_only_flag', meta.u_cdc_metadata_only(p_params),
        'delete_query', s.cdc_refresh_parameters -> 'delete_query',
        'append_filter', s.cdc_refresh_parameters -> 'append_filter')
    FROM meta.source s WHERE s.source_id = p_source_id
$$;

