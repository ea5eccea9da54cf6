#!/usr/bin/env bash
# Builds the plug-in, puts it in the stand-in server's plugins folder and starts that server,
# which reads console lines from standard input (see README).
# Options: --dir DIR (default run), --economy vault|frozenvault|both|none, --folia
set -e
cd "$(dirname "$0")/.."
mvn -q package -DskipTests
dir=run
args=("$@")
for ((i = 0; i < ${#args[@]}; i++)); do [ "${args[i]}" = --dir ] && dir=${args[i+1]}; done
mkdir -p "$dir/plugins"
cp plugin/target/FrozenOrders.jar "$dir/plugins/"
cp="stubs/server/target/stub-server.jar:stubs/server/target/lib/*"
# Only a Folia server lets plug-ins see the Folia marker class.
[[ " $* " == *" --folia "* ]] && cp="$cp:stubs/folia/target/classes"
exec java -cp "$cp" stubserver.Main "$@"
