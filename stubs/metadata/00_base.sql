-- Stand-in for the platform's metadata database (PostgreSQL schemas meta and sparky); it is not
-- the worker's own code. Base schema: system configuration, the process queue and its log, the
-- command queue (wait / stop / cancel / data query), data queries, connections, and the functions
-- the worker's loop calls (metadata-calls.md sections 1 and 4, plus write_log and end_process).
-- Every answer is computed from these tables. Applied by stubs/metadata/setup.sh, first of the
-- stubs/metadata/*.sql files; the later files add to what is here.

DROP SCHEMA IF EXISTS sparky CASCADE;
DROP SCHEMA IF EXISTS meta CASCADE;
CREATE SCHEMA meta;
CREATE SCHEMA sparky;

-- System configuration: one row per key; prc_get_system_configuration returns them as one object.
CREATE TABLE meta.system_configuration (
    key   text PRIMARY KEY,
    value json NOT NULL
);

INSERT INTO meta.system_configuration (key, value) VALUES
    ('architecture',             '"local"'),
    ('etl-url',                  '"localhost"'),
    ('data-lake-path',           '"file:///tmp/sparky/lake"'),
    ('datalake-db-name',         '"lake"'),
    ('databricks-db-name',       '"hivedb"'),
    ('target-parquet-file-size', '128'),
    ('log-character-limit',      '1000'),
    -- processes one worker may run at once (process_get_next's cluster_full / cluster-full wait)
    ('max-active-processes',     '4');

CREATE FUNCTION meta.prc_get_system_configuration(p_scope text)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT coalesce(json_object_agg(key, value ORDER BY key), '{}'::json)
    FROM meta.system_configuration
$$;

-- Log lines: the lines of one process share its log_id.
CREATE SEQUENCE meta.log_id_seq;

CREATE TABLE meta.log (
    log_entry_id bigserial PRIMARY KEY,
    log_id       int NOT NULL,
    severity     text NOT NULL,
    message      text,
    created_at   timestamptz NOT NULL DEFAULT clock_timestamp()
);
CREATE INDEX log_log_id_idx ON meta.log (log_id, log_entry_id);

-- Processes. status_code: Q queued, S handed out by process_get_next, R running
-- (prc_process_record_status_update), then whatever end_process writes (P, F, Z, ...).
CREATE TABLE meta.process (
    process_id        serial PRIMARY KEY,
    job_run_id        int NOT NULL,
    operation_type    text NOT NULL,
    source_id         int,
    input_id          int,
    log_id            int NOT NULL DEFAULT nextval('meta.log_id_seq'),
    parameters        json NOT NULL DEFAULT '{}',
    refresh_type      text,
    connection_type   text,
    disable_bucketing boolean,
    hub_table_size    bigint,
    previous_input_id int,
    output_id         int,
    output_source_id  int,
    legacy_flag       boolean NOT NULL DEFAULT false,
    multi_thread_flag boolean NOT NULL DEFAULT false,
    status_code       text NOT NULL DEFAULT 'Q',
    record_counts     json,
    extra_parameters  json,
    created_at        timestamptz NOT NULL DEFAULT now(),
    start_time        timestamptz,
    end_time          timestamptz
);
CREATE INDEX process_queue_idx ON meta.process (job_run_id, status_code, process_id);

-- Connections, served by the Core API stand-in's core/connection/{id}.
CREATE TABLE meta.connection (
    connection_id       serial PRIMARY KEY,
    connection_name     text,
    connection_sub_type text NOT NULL,
    cloud_credentials   text,
    parameters          json NOT NULL DEFAULT '{}'
);

-- Commands for a job run's worker, handed out oldest first before any process. operation and payload:
--   stop       {"reason": text}
--   wait       {"duration": ms, "reason": text}
--   cancel     {"process_id": int, "user_id": text}          (one process per command)
--   data_query {"id": sparky.data_query.id}
CREATE TABLE sparky.command (
    command_id    serial PRIMARY KEY,
    job_run_id    int NOT NULL,
    operation     text NOT NULL CHECK (operation IN ('stop', 'wait', 'cancel', 'data_query')),
    payload       json NOT NULL DEFAULT '{}',
    handed_out    boolean NOT NULL DEFAULT false,
    created_at    timestamptz NOT NULL DEFAULT now(),
    handed_out_at timestamptz
);
CREATE INDEX command_queue_idx ON sparky.command (job_run_id, handed_out, command_id);

-- Data queries: status Q queued, S handed out, then P or F from data_query_end.
CREATE TABLE sparky.data_query (
    id         serial PRIMARY KEY,
    query      text NOT NULL,
    result     text,
    status     text NOT NULL DEFAULT 'Q',
    created_at timestamptz NOT NULL DEFAULT now(),
    ended_at   timestamptz
);

-- The worker's poll: the oldest pending command of the job run, else the oldest queued process
-- (claimed), else a wait.
CREATE FUNCTION sparky.process_get_next(p_job_run_id int, p_active_process_count int)
RETURNS json LANGUAGE plpgsql AS $$
DECLARE
    cmd        sparky.command;
    prc        meta.process;
    dq         sparky.data_query;
    max_active int;
    process    json;
BEGIN
    SELECT * INTO cmd
    FROM sparky.command
    WHERE job_run_id = p_job_run_id AND NOT handed_out
    ORDER BY command_id
    LIMIT 1
    FOR UPDATE SKIP LOCKED;

    IF FOUND THEN
        UPDATE sparky.command SET handed_out = true, handed_out_at = now()
        WHERE command_id = cmd.command_id;

        CASE cmd.operation
        WHEN 'stop' THEN
            RETURN json_build_object(
                'operation', 'stop',
                'reason', coalesce(cmd.payload ->> 'reason', 'stop command ' || cmd.command_id));
        WHEN 'wait' THEN
            RETURN json_build_object(
                'operation', 'wait',
                'duration', coalesce((cmd.payload ->> 'duration')::int, 1000),
                'reason', coalesce(cmd.payload ->> 'reason', 'wait command ' || cmd.command_id));
        WHEN 'cancel' THEN
            RETURN json_build_object(
                'operation', 'cancel',
                'process_list', json_build_array(json_build_object(
                    'process_id', (cmd.payload ->> 'process_id')::int,
                    'user_id', coalesce(cmd.payload ->> 'user_id', 'unknown'))));
        WHEN 'data_query' THEN
            SELECT * INTO dq FROM sparky.data_query WHERE id = (cmd.payload ->> 'id')::int;
            IF NOT FOUND THEN
                RAISE EXCEPTION 'command %: data query % not found', cmd.command_id, cmd.payload ->> 'id';
            END IF;
            UPDATE sparky.data_query SET status = 'S' WHERE id = dq.id;
            RETURN json_build_object('operation', 'data_query', 'id', dq.id, 'query', dq.query);
        END CASE;
    END IF;

    SELECT coalesce(max((value #>> '{}')::int), 4) INTO max_active
    FROM meta.system_configuration WHERE key = 'max-active-processes';

    IF p_active_process_count >= max_active THEN
        RETURN json_build_object(
            'operation', 'wait', 'duration', 1000,
            'reason', format('cluster full: %s of %s processes active', p_active_process_count, max_active));
    END IF;

    SELECT * INTO prc
    FROM meta.process
    WHERE job_run_id = p_job_run_id AND status_code = 'Q'
    ORDER BY process_id
    LIMIT 1
    FOR UPDATE SKIP LOCKED;

    IF NOT FOUND THEN
        RETURN json_build_object(
            'operation', 'wait', 'duration', 1000,
            'reason', format('no queued process for job run %s', p_job_run_id));
    END IF;

    UPDATE meta.process SET status_code = 'S' WHERE process_id = prc.process_id;

    -- the process keys the worker reads (ProcessReads), null ones left out
    SELECT json_object_agg(e.key, e.value) INTO process
    FROM json_each(json_build_object(
        'process_id',        prc.process_id,
        'source_id',         prc.source_id,
        'input_id',          prc.input_id,
        'operation_type',    prc.operation_type,
        'log_id',            prc.log_id,
        'parameters',        prc.parameters,
        'refresh_type',      prc.refresh_type,
        'connection_type',   prc.connection_type,
        'disable_bucketing', prc.disable_bucketing,
        'hub_table_size',    prc.hub_table_size,
        'previous_input_id', prc.previous_input_id,
        'output_id',         prc.output_id,
        'output_source_id',  prc.output_source_id,
        'legacy_flag',       prc.legacy_flag,
        'multi_thread_flag', prc.multi_thread_flag)) AS e
    WHERE json_typeof(e.value) <> 'null';

    RETURN json_build_object(
        'operation', 'run',
        'process', process,
        'cluster_full', p_active_process_count + 1 >= max_active);
END
$$;

-- Called (asynchronously) right after a run answer. Only a handed-out process moves to R, so an
-- end_process that lands first is not overwritten.
CREATE FUNCTION meta.prc_process_record_status_update(p_process_id int)
RETURNS void LANGUAGE sql AS $$
    UPDATE meta.process SET status_code = 'R', start_time = now()
    WHERE process_id = p_process_id AND status_code = 'S'
$$;

CREATE FUNCTION sparky.data_query_end(p_id int, p_result varchar, p_status varchar)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    UPDATE sparky.data_query SET result = p_result, status = p_status, ended_at = now()
    WHERE id = p_id;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'data query % not found', p_id;
    END IF;
END
$$;

CREATE FUNCTION sparky.write_log(p_log_id int, p_severity varchar, p_message varchar)
RETURNS void LANGUAGE sql AS $$
    INSERT INTO meta.log (log_id, severity, message) VALUES (p_log_id, p_severity, p_message)
$$;

-- May run more than once for one process; the last call wins.
CREATE FUNCTION sparky.end_process(p_process_id int, p_status_code varchar, p_record_counts json,
                                   p_extra_parameters json)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    UPDATE meta.process
    SET status_code = p_status_code,
        record_counts = p_record_counts,
        extra_parameters = p_extra_parameters,
        end_time = now()
    WHERE process_id = p_process_id;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'process % not found', p_process_id;
    END IF;
END
$$;
