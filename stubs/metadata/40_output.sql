-- Stand-in for the platform's metadata database, not the worker's own code. Output schema locks and
-- active output processes (metadata-calls.md 5.6), computed from meta.process.

-- Output schema locks: one process at a time alters an output's target table.
CREATE TABLE meta.output_schema_lock (
    output_id  int PRIMARY KEY,
    process_id int NOT NULL,
    locked_at  timestamptz NOT NULL DEFAULT now()
);

-- Granted when no other running process holds the output's lock (a failed schema check leaves
-- its lock behind, so an ended holder's lock is taken over); never waits.
CREATE FUNCTION meta.svc_get_output_schema_lock(p_output_id int, p_process_id int)
RETURNS boolean LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO meta.output_schema_lock (output_id, process_id) VALUES (p_output_id, p_process_id)
    ON CONFLICT (output_id) DO UPDATE SET process_id = p_process_id, locked_at = now()
        WHERE meta.output_schema_lock.process_id = p_process_id
           OR NOT EXISTS (SELECT FROM meta.process p WHERE p.process_id = meta.output_schema_lock.process_id
                          AND p.status_code IN ('Q', 'S', 'R'));
    RETURN FOUND;
END
$$;

CREATE FUNCTION sparky.unlock_output_schema(p_output_id int, p_process_id int)
RETURNS void LANGUAGE sql AS $$
    DELETE FROM meta.output_schema_lock WHERE output_id = p_output_id AND process_id = p_process_id
$$;

-- The output processes still handed out or running, the asking process among them.
CREATE FUNCTION sparky.get_active_output_processes(p_process_id int)
RETURNS json LANGUAGE sql STABLE AS $$
    SELECT json_build_object('active_processes', coalesce(json_agg(process_id ORDER BY process_id), '[]'))
    FROM meta.process
    WHERE operation_type IN ('output', 'manual_reset_output') AND (status_code IN ('S', 'R') OR process_id = p_process_id)
$$;
