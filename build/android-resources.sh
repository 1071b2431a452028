#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and packs the app's resources with Debian's aapt
# into the APK that Robolectric reads; aapt writes the library R classes.
# Usage: android-resources.sh TARGET_DIR CAPACITOR_SRC_MAIN
set -euo pipefail
target=$1
capacitor=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
unpack() { # AAR_DIR CLASSES_DIR
  local dir=$1 out=$2 x
  x="$dir/x"
  rm -rf "$x" && mkdir -p "$x" && unzip -q -o "$dir"/*.aar -d "$x"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  return 0
}
for dir in "$target"/aars/main/*/; do
  unpack "$dir" "$target/classes"
  x="$dir/x"
  if [ -d "$x/res" ]; then
    # Debian's aapt rejects <id name="x"/>; it takes the older item form.
    find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$x/res")
  fi
  package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager keeps its given R in src/main/java.
  if [ -n "$package" ] && [ "$package" != androidx.viewpager ] && [ -f "$x/R.txt" ] && [ -s "$x/R.txt" ]; then
    packages="$packages:$package"
  fi
done
for dir in "$target"/aars/test/*/; do
  unpack "$dir" "$target/test-classes"
done

# Debian's framework-res.apk lacks android:attr/lStar (API 31), which androidx core uses.
lstar="$target/lstar"
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$lstar/res/values/attrs.xml"
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk" 2> /dev/null

assets="$target/assets"
rm -rf "$assets" && mkdir -p "$assets"
cp -r "$root/src/main/assets/." "$capacitor/assets/." "$assets/"

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -I "$lstar/lstar.apk" -A "$assets" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/app.apk" \
  2> >(grep -v 'is beyond type entryCount' >&2)
# The app's own R.java is given in src/main/java.
rm -f "$target/generated-sources/r/com/evtedor/training/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
android_custom_package=com.evtedor.training
EOF
