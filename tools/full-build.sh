#!/usr/bin/env bash
# Full build: compiles every file of src/main/java, the pending ones too, and prints how many
# compile errors remain and in which files. For measuring progress; CI doesn't run it.
# Kotlin compiles first: while it has errors, javac doesn't run, so only Kotlin's are counted.
# Usage: tools/full-build.sh [log file]    (default $BUILD_DIR/full-build.log; BUILD_DIR defaults to target)
set -uo pipefail
cd "$(dirname "$0")/.."
out=${BUILD_DIR:-$PWD/target}
log=${1:-$out/full-build.log}
mkdir -p "$out" && : > "$out/no-pending.txt"
mvn -B -ntp compile -Dbuild.dir="$out" -Dpending.list="$out/no-pending.txt" \
    -Dsrc.filtered="$out/full-java" > "$log" 2>&1
status=$?
grep -oE '^\[ERROR\] (file://)?/[^:]+\.(kt|java)' "$log" | sed -E 's#.*/full-java/##' \
    | sort | uniq -c | sort -rn > "$out/full-build-files.txt"
kt=$(grep -cE '^\[ERROR\] file://.*\.kt:' "$log"); java=$(grep -cE '^\[ERROR\] /.*\.java:\[' "$log")
echo "kotlin errors: $kt, java errors: $java, files with errors: $(wc -l < "$out/full-build-files.txt")"
echo "per file (count path): $out/full-build-files.txt; whole log: $log"
[ $status -eq 0 ] && echo "full build: OK"
exit $status
