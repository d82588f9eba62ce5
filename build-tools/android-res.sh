#!/usr/bin/env bash
# Unpacks the androidx AARs (copied to target/aars by the pom), puts their classes on the class
# path (target/classes), fixes the three things aapt v1 can't read in current AAR resources, and
# runs aapt once: R classes of the app and of every library package, and the resources apk.
set -euo pipefail
target=$1; basedir=$2
aars=$target/aars; out=$target/aar; gen=$target/generated-sources/r
mkdir -p "$out" "$gen" "$target/classes"
extra=(); resdirs=()
for f in "$aars"/*.aar; do
  name=$(basename "$f" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
    # aapt v1 fixes: <id name=x/> shorthand, android:lStar (API 31), -v30..-v33 folders but
    # layouts (Glance's widget layouts for API 31+ are there)
    if [ -d "$dir/res" ]; then
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-3]' ! -name 'layout-*' -exec rm -rf {} +
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra+=("$pkg") && resdirs+=(-S "$dir/res")
  fi
done
assets=()
[ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -J "$gen" -F "$target/resources.ap_"
# the app's own R.java stays in src/main/java (public.xml pins its ids)
rm -f "$gen/com/caldazo/app/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_custom_package=com.caldazo.app
PROPS
