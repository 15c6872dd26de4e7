#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the classes of the AARs (copied to target/aars) into
# target/classes, links their resources and the app's with Debian's aapt2 against framework-res.apk,
# keeping the ids of the committed R.java, writes the libraries' R classes, and tells Robolectric
# where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res" "$T/generated-sources/r" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"

libraries=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
        libraries+=(-R "$T/res/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

aapt2 compile --dir src/main/res -o "$T/res/app.zip"

# R.java's ids, one line each: com.selvetix.serial:layout/activity_main = 0x7f0b0022
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
                           printf "com.selvetix.serial:%s/%s = 0x%08x\n", type, name, $6 }' \
    src/main/java/com/selvetix/serial/R.java > "$T/stable-ids.txt"

# framework-res.apk is API 29, which has no android:dataExtractionRules (API 31): link a copy without it.
grep -v 'android:dataExtractionRules' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest "$T/AndroidManifest.xml" \
    --auto-add-overlay "${libraries[@]}" -R "$T/res/app.zip" --stable-ids "$T/stable-ids.txt" \
    --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java is the app's R.
rm "$T/generated-sources/r/com/selvetix/serial/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.selvetix.serial
EOF
