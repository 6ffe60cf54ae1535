#!/usr/bin/env bash
# Builds the engine and runs each example command on the shipped samples; output goes to target/example/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
out=target/example
mkdir -p "$out"
run() { java -cp "target/test-classes:target/classes:target/birt-runtime:target/lib/*" com.obvivio.birt.report.engine.example.EngineExample "$@"; }
run dashboard example/samples/sales.rptdesign "$out/sales.dashboard" t1,t2 "$out/t1.html"
run datamart example/samples/sales.datadesign "$out/sales.datamart" Orders "$out/orders.csv"
run resources example/samples/sales.rptdesign
