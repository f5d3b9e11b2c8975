#!/usr/bin/env bash
# Starts the worker on this machine for a job run id, as Databricks would run it as a JAR task:
# PostgreSQL with the metadata stand-in's schemas (reset), the Core API, Kafka, schema registry,
# S3 and Salesforce stand-ins in the background, then standin.Databricks (dbutils, Spark settings,
# catalogs) calling com.jalvavio.sparky.Main with the id. Stops them all when the worker ends.
set -euo pipefail
cd "$(dirname "$0")/.."
job_run_id="${1:?usage: stubs/start.sh JOB_RUN_ID}"
bash stubs/metadata/setup.sh
# the metadata database and the in-memory metastore start empty, so the lake's folders must too
rm -rf /tmp/sparky/warehouse /tmp/sparky/lake
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
opens=$(sed -n 's:.*<java.opens>\(.*\)</java.opens>.*:\1:p' pom.xml)
cp="target/classes:$(cat target/classpath.txt)"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
for server in CoreApiServer KafkaBroker SchemaRegistry SalesforceServer S3Server; do
    java $opens -cp "$cp" standin.$server & pids+=($!)
done
sleep 5
java $opens -cp "$cp" standin.Databricks "$job_run_id"
