#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class path, makes R with Debian's aapt from the app's res and theirs,
# and writes the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar-unpacked
res=(-S src/main/res)
pkgs=()
for scope in main test; do
  classes=$t/classes; [ $scope = test ] && classes=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-unpacked/$scope/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    # unzip exits 11 when a jar holds nothing but META-INF (support-v4 is such a shell).
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $classes -x 'META-INF/*' >/dev/null || [ $? = 11 ]; }
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && { unzip -qo "$j" -d $classes -x 'META-INF/*' >/dev/null || [ $? = 11 ]; }; done
  done
  # Stale copies make the next aapt run fail.
  rm -f $t/aar/$scope/*.aar
done
for d in $t/aar-unpacked/main/*; do
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  "${res[@]}" --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# aapt writes Manifest.java for the declared <permission>; the project keeps its own.
rm -f $t/generated-sources/r/lk/hire1/passenger/Manifest.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=lk.hire1.passenger
PROPS
