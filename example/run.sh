#!/usr/bin/env bash
# Builds the library and the example program into jars, then runs the example with the given arguments.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
rm -rf target/example
javac -d target/example/classes -cp target/ct.nativeaccess.jar example/src/ct/example/Example.java
jar cf target/example/example.jar -C target/example/classes . -C example/resources .
java -cp target/ct.nativeaccess.jar:target/example/example.jar ct.example.Example "$@"
