#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, makes R and the resource apk with Debian's aapt, writes Robolectric's
# test_config.properties and target/aar.properties (the AARs' jars as class paths).
set -euo pipefail
cd "$(dirname "$0")/.."
t="$PWD/target"
res=(-S src/main/res)
pkgs=()
main_jars=()
test_jars=()
for scope in main test; do
    for aar in "$t/aar/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        dir="${aar%.aar}"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            if [ "$scope" = main ]; then main_jars+=("$jar"); else test_jars+=("$jar"); fi
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ru.lorvimex.tds.sdk
PROPS

all=("${main_jars[@]}" "${test_jars[@]}")
{
    echo "aar.main.classpath=$(IFS=:; echo "${main_jars[*]}")"
    echo "aar.test.classpath=$(IFS=:; echo "${test_jars[*]}")"
    echo "aar.surefire.classpath=$(IFS=,; echo "${all[*]}")"
} > "$t/aar.properties"
