-- Stand-in for the platform's metadata database, not the worker's own code. The functions of the
-- refresh jobs (metadata-calls.md 5.3 and "refresh"): the effective ranges and record counts of a
-- source's inputs, kept on meta.input, and the active input of a full refresh.

-- The effective range of each input of a timestamp or sequence source, up to the process's input:
-- the part of its CDC range (cdc_status min/max_date or min/max_sequence) that no later input
-- covers, as [{start, end}] (timestamps as text, sequences as numbers), or JSON null when nothing
-- is left. Lists the inputs whose range differs from the stored one, and always the process's own.
CREATE FUNCTION sparky.calculate_effective_ranges(p_process_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    WITH p AS (
        SELECT p.source_id, p.input_id, s.refresh_type = 'sequence' seq
        FROM meta.process p JOIN meta.source s USING (source_id) WHERE p.process_id = p_process_id
    ), i AS (
        -- ranges as int8 ranges: sequences as they are, timestamps in microseconds since the epoch
        SELECT i.input_id, i.effective_range, p.seq, CASE WHEN p.seq
            THEN int8range((i.cdc_status ->> 'min_sequence')::bigint, (i.cdc_status ->> 'max_sequence')::bigint, '[]')
            ELSE int8range((extract(epoch FROM (i.cdc_status ->> 'min_date')::timestamp) * 1000000)::bigint,
                           (extract(epoch FROM (i.cdc_status ->> 'max_date')::timestamp) * 1000000)::bigint, '[]') END r
        FROM meta.input i, p
        WHERE i.source_id = p.source_id AND i.input_id <= p.input_id
          AND i.cdc_status ->> CASE WHEN p.seq THEN 'min_sequence' ELSE 'min_date' END IS NOT NULL
    ), e AS (
        SELECT i.input_id, i.effective_range, (
            SELECT json_agg(CASE WHEN i.seq THEN json_build_object('start', lower(x), 'end', upper(x) - 1)
                ELSE json_build_object(
                    'start', to_char(timestamp 'epoch' + lower(x) * interval '1 microsecond', 'YYYY-MM-DD HH24:MI:SS.US'),
                    'end', to_char(timestamp 'epoch' + (upper(x) - 1) * interval '1 microsecond', 'YYYY-MM-DD HH24:MI:SS.US')) END
                ORDER BY lower(x))
            FROM unnest(multirange(i.r) - coalesce((SELECT range_agg(l.r) FROM i l WHERE l.input_id > i.input_id), '{}')) x
        ) new_range
        FROM i
    )
    SELECT coalesce(json_agg(json_build_object('input_id', e.input_id, 'new_effective_range', e.new_range) ORDER BY e.input_id), '[]')
    FROM e, p
    WHERE e.input_id = p.input_id OR e.effective_range::jsonb IS DISTINCT FROM coalesce(e.new_range::jsonb, 'null')
$$;

-- Stores the effective ranges a refresh applied; an input of a none refresh comes without one.
CREATE FUNCTION sparky.update_effective_ranges(p_json json)
RETURNS void LANGUAGE sql AS $$
    UPDATE meta.input i SET effective_range = e -> 'new_effective_range'
    FROM json_array_elements(p_json -> 'effective_ranges') e
    WHERE i.input_id = (e ->> 'input_id')::int
$$;

-- Stores each named input's hub row count (s_input_id, input_id or input_ids; total_record_count
-- or count) and the hub table size. With the size, a key, full or custom refresh source's counts
-- are of its whole hub, so an input they leave out has no hub rows.
CREATE FUNCTION sparky.update_effective_record_counts(p_json json)
RETURNS void LANGUAGE plpgsql AS $$
DECLARE
    src_id int := (p_json ->> 'source_id')::int;
    ids    int[];
BEGIN
    WITH c AS (
        SELECT ids.id::int input_id, coalesce(e ->> 'total_record_count', e ->> 'count')::bigint n
        FROM json_array_elements(p_json -> 'effective_record_counts') e,
             LATERAL (SELECT coalesce(e ->> 's_input_id', e ->> 'input_id')
                      UNION ALL SELECT json_array_elements_text(e -> 'input_ids')) ids(id)
        WHERE ids.id IS NOT NULL
    ), u AS (
        UPDATE meta.input i SET effective_record_count = c.n FROM c
        WHERE i.input_id = c.input_id AND i.source_id = src_id
        RETURNING i.input_id
    )
    SELECT coalesce(array_agg(input_id), '{}') INTO ids FROM u;
    IF p_json ->> 'hub_table_size' IS NOT NULL THEN
        UPDATE meta.source SET hub_table_size = (p_json ->> 'hub_table_size')::bigint WHERE source_id = src_id;
        UPDATE meta.input i SET effective_record_count = 0
        FROM meta.source s
        WHERE s.source_id = src_id AND i.source_id = src_id AND s.refresh_type IN ('key', 'full', 'custom_refresh')
          AND i.effective_record_count <> 0 AND i.input_id <> ALL (ids);
    END IF;
END
$$;

-- Duplication check: no input may have more rows than capture data changes counted for it
-- (meta.input.record_count).
CREATE FUNCTION sparky.check_effective_record_counts(p_json json)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT coalesce((
        SELECT json_build_object('errors', string_agg(
            format('input %s has %s rows where %s records were captured', i.input_id, c.n, i.record_count), '; ' ORDER BY i.input_id))
        FROM (SELECT (e ->> 's_input_id')::int input_id, (e ->> 'total_record_count')::bigint n
              FROM json_array_elements(p_json -> 'effective_record_counts') e) c
        JOIN meta.input i USING (input_id)
        WHERE c.n > i.record_count
        HAVING count(*) > 0), '{}')
$$;

-- The input whose rows a full refresh puts in the hub: the latest input of the process's source,
-- up to the process's own, that passed ingestion and capture data changes.
CREATE FUNCTION meta.prc_full_refresh_active_input(p_process_id int)
RETURNS int LANGUAGE sql STABLE AS $$
    SELECT max(i.input_id)
    FROM meta.input i JOIN meta.process p USING (source_id)
    WHERE p.process_id = p_process_id AND i.status_code = 'P' AND i.cdc_status IS NOT NULL
      AND (coalesce(p.input_id, 0) = 0 OR i.input_id <= p.input_id)
$$;
