-- Stand-in for the platform's metadata database, not the worker's own code. Event offsets and
-- stream stop flags (metadata-calls.md 5.5) and the stream's hub query (section "stream"),
-- computed from meta.source, meta.input, meta.process, meta.raw_attribute and meta.enrichment.

-- Stop flags, set by a user: one for the source's stream ingestion, one for its output streams.
ALTER TABLE meta.source ADD COLUMN stop_stream_flag boolean NOT NULL DEFAULT false;
ALTER TABLE meta.source ADD COLUMN stop_output_stream_flag boolean NOT NULL DEFAULT false;

-- The next offset per partition stored with the latest passed input of the source, or {} when none is.
CREATE FUNCTION sparky.get_latest_event_offsets(p_source_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT coalesce((SELECT json_build_object('event_offsets', coalesce(event_offsets, cdc_status -> 'event_offsets'))
                     FROM meta.input
                     WHERE source_id = p_source_id AND status_code = 'P'
                       AND coalesce(event_offsets, cdc_status -> 'event_offsets') IS NOT NULL
                     ORDER BY input_id DESC LIMIT 1), '{}')
$$;

-- Stores the next offsets of a passed event ingestion's input (called by prc_iw_in_update_input_record).
-- The worker reports only the rows read, so they are known for a one-partition topic read from the
-- earliest offset (0) or from the stored ones ("deltas"): the start plus the rows read.
CREATE FUNCTION sparky.store_event_offsets(p_input_id int)
RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    inp    meta.input;
    prc    meta.process;
    start  bigint := 0;
BEGIN
    SELECT * INTO inp FROM meta.input WHERE input_id = p_input_id;
    SELECT * INTO prc FROM meta.process WHERE process_id = inp.process_id;
    IF inp.status_code <> 'P' OR prc.operation_type <> 'ingestion' OR prc.connection_type <> 'event'
       OR coalesce((prc.parameters ->> 'number_of_topic_partitions')::int, 1) <> 1
       OR coalesce(prc.parameters ->> 'starting_offsets', 'earliest') NOT IN ('earliest', 'deltas') THEN
        RETURN;
    END IF;
    IF prc.parameters ->> 'starting_offsets' = 'deltas' THEN
        SELECT coalesce((coalesce(event_offsets, cdc_status -> 'event_offsets') ->> '0')::bigint, 0) INTO start
        FROM meta.input
        WHERE source_id = inp.source_id AND input_id < p_input_id AND status_code = 'P'
          AND coalesce(event_offsets, cdc_status -> 'event_offsets') IS NOT NULL
        ORDER BY input_id DESC LIMIT 1;
    END IF;
    UPDATE meta.input SET event_offsets = json_build_object('0', coalesce(start, 0) + inp.record_count)
    WHERE input_id = p_input_id;
END
$$;

-- A running stream's cumulative row count, stored on its input; returns the source's stop flag.
CREATE FUNCTION sparky.update_stream_record_count(p_input_id int, p_input_rows bigint, p_source_id int)
RETURNS boolean LANGUAGE sql AS $$
    UPDATE meta.input SET record_count = p_input_rows, row_counts = json_build_object('Total', p_input_rows)
    WHERE input_id = p_input_id;
    SELECT stop_stream_flag FROM meta.source WHERE source_id = p_source_id;
$$;

-- Whether the output streams of the source must stop.
CREATE FUNCTION sparky.check_stop_stream_flag(p_source_id int)
RETURNS boolean LANGUAGE sql STABLE AS $$
    SELECT stop_output_stream_flag FROM meta.source WHERE source_id = p_source_id
$$;

-- The query that turns a stream's normalised input (FROM input T) into hub rows: the raw
-- attributes, s_row_id and the enrichment rules' columns (the worker adds s_input_id).
CREATE FUNCTION meta.u_enr_query_generate_query(p_source_id int, p_table varchar, p_input_id int, p_filter text)
RETURNS text LANGUAGE sql STABLE AS $$
    SELECT CASE WHEN NOT EXISTS (SELECT FROM meta.raw_attribute WHERE source_id = p_source_id)
        THEN format('QUERY GENERATION ERROR: source %s has no raw attributes', p_source_id)
        ELSE format('SELECT %s FROM %s T', array_to_string(ARRAY(
            SELECT format('T.`%s`', column_alias) FROM meta.raw_attribute WHERE source_id = p_source_id ORDER BY raw_attribute_id)
            || ARRAY['T.s_row_id']
            || ARRAY(SELECT format('%s AS `%s`', expression, lower(attribute_name)) FROM meta.enrichment
                     WHERE source_id = p_source_id ORDER BY enrichment_id), ', '), p_table) END
$$;
