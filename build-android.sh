#!/usr/bin/env bash
# Called by the pom in generate-sources: puts the .aar dependencies on the class path, compiles the
# resources with aapt (R.java and target/resources.ap_) and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for kind in main test; do
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    for aar in "$t/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$t/aars/$kind/$(basename "$aar" .aar)
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        if [ $kind = main ] && [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
            res+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.pelronix.facewarplive
PROPS
