#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin would: unpacks the AARs that
# maven-dependency-plugin copied to target/aar (their classes into target/classes), makes R for
# the app and for every library with resources using Debian's aapt, writes BuildConfig, and points
# Robolectric at the manifest and the packaged resources. Run by maven-antrun-plugin with the
# project folder as its argument.
set -euo pipefail
base=$1
target=$base/target
mkdir -p "$target/aar-x" "$target/classes" "$target/gen/com/example" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-x/$(basename "$aar" .aar)
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" || [ $? -eq 11 ]
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt 1 knows API 29 at most: drop the folders of newer versions, the attribute it lacks
      # and aapt2's short form of ids.
      for d in "$dir"/res/*-v*; do
        v=${d##*-v}
        if [[ $v =~ ^[0-9]+$ ]] && (( v >= 31 )); then rm -rf "$d"; fi
      done
      find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/gen" -F "$target/resources.ap_" --extra-packages "$extra"

# core's bytecode reads the lStar index under its framework name.
find "$target/gen" -name R.java -exec sed -i \
  's/^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +

cat > "$target/gen/com/example/BuildConfig.java" <<'JAVA'
package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.example";
  public static final String BUILD_TYPE = "debug";
}
JAVA
find "$target/gen" -name '*.java' > "$target/gen-sources.txt"
javac -nowarn --release 17 -d "$target/classes" @"$target/gen-sources.txt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example
PROPS
