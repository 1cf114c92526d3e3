#!/usr/bin/env bash
# Unzips the .aar libraries that Maven copied to target/aar (their classes onto the classpath)
# and compiles the app's resources with theirs through aapt into R.java and target/resources.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
# Nothing to do when no resource is newer than the last run's apk.
if [ -f "$target/resources.apk" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$target/aar" -newer "$target/resources.apk")" ]; then
    exit 0
fi
mkdir -p "$target/aar-x" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    # Robolectric's own aars (androidx.test) belong on the test classpath only.
    case "$name" in androidx.*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then  # exit code 11: an empty jar (support-v4 only aggregates)
            unzip -q -o "$dir/classes.jar" -d "$classes" || [ $? -eq 11 ]
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$classes" = "$target/classes" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.apk.new"
mv "$target/resources.apk.new" "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.NorveRen.AssistWX
PROPS
