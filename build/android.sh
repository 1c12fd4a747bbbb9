#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, resources for
# aapt), compiles src/main/res with Debian's aapt into R.java and a resource apk, and writes the
# test_config.properties through which Robolectric finds the app's manifest and resources.
set -euo pipefail
T="$1"
X="$T/aar-x"
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
EXTRA=()
for f in "$T"/aars/*.aar; do
    n=$(basename "$f" .aar)
    mkdir -p "$X/$n"
    unzip -qo "$f" -d "$X/$n"
    for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
    done
    if [ -d "$X/$n/res" ] && [ -n "$(ls -A "$X/$n/res")" ]; then
        find "$X/$n/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" \(name="android:[^"]*"\)#<attr \1#g' {} +
        RES+=(-S "$X/$n/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$n/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -f "$X/$n/classes.jar" ] \
        && [ "$(unzip -p "$X/$n/classes.jar" | grep -a -c "${pkg//.//}/R\\$" || true)" -gt 0 ]; then
        EXTRA+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${EXTRA[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.ja.openchat --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.ja.openchat
PROPS
