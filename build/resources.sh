#!/usr/bin/env bash
# Runs before compiling: unpacks the AARs' classes into target/classes (on every class path), then has
# Debian's aapt build R.java (the app's and each AAR's package) and the resource apk that
# Robolectric reads, named in com/android/tools/test_config.properties on the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=$top/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$out/classes"
res=() packages=()
for file in "$out"/aars/*.aar; do
    aar=${file%.aar}/
    if [ "$file" -nt "$aar" ]; then rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file"); fi
    # aapt 10 knows ids only as <item type="id">.
    [ -d "$aar"res/values ] && sed -i 's/<id name=/<item type="id" name=/' "$aar"res/values/*.xml
    stamp="$out/classes/.$(basename "$file")"
    if [ "$file" -nt "$stamp" ]; then
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$out/classes" && jar xf "$jar"); fi
        done
        touch "$stamp"
    fi
    [ -d "$aar"res ] && res+=(-S "$aar"res)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
    [ -n "$package" ] && [ -d "$aar"res ] && packages+=("$package")
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" \
    -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=in.fortytwo42.iam
PROPS
