#!/usr/bin/env bash
# Builds the IAMCI2 native SDK stand-in (stubs/native) with gcc into target/native, the
# java.library.path of the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}"
mkdir -p target/native
for lib in iamtcs-apisdk native; do
    so=target/native/lib$lib.so
    if [ stubs/native/iamci2.c -nt "$so" ]; then
        gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$so" stubs/native/iamci2.c
    fi
done
