#!/usr/bin/env bash
# Puts the AARs' classes on the class path (target/classes) and compiles the app's res/ with the
# AARs' res/ through Debian's aapt, writing each library's R and the resources.ap_ Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
res_args=() ; pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # aapt1 refuses a few forms in library res.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr [^>]*name="android:[^"]*")\s+format="[^"]*"#\1#g; s#(<attr [^>]*)format="[^"]*"\s+(name="android:[^"]*")#\1\2#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -f $T/classes/META-INF/*.SF $T/classes/META-INF/*.RSA $T/classes/META-INF/*.DSA $T/classes/META-INF/MANIFEST.MF

# androidx.core declares android:lStar (API 31), which framework-res 29 lacks: a stub package
# "android" that holds it under its real id, given to aapt as a second -I.
L=$T/lstar; mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
cat > $L/res/values/attrs.xml <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FW -F $L/lstar.apk

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FW -I $L/lstar.apk --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 \
  | grep -v 'beyond type entryCount' || true
[ -f $T/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }
# The committed R.java keeps the app's own ids.
rm -f $T/generated-sources/r/com/torvitro/auto/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<X
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.torvitro.auto
X
