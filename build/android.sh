#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that maven-dependency-plugin copied (classes
# onto the class paths, res for aapt), runs Debian's aapt into R.java and resources.ap_, writes
# the file Robolectric reads them from, and builds native-lib with gcc.
# Arguments: framework-res.apk, java.home.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1 javahome=$2
t=target
res=(-S src/main/res) packages=()
for scope in main test; do
  classes=$t/classes; [[ $scope == test ]] && classes=$t/aar/test/classes
  mkdir -p "$classes"
  for aar in "$t"/aar/$scope/*.aar; do
    [[ -e $aar ]] || continue
    dir=$t/aar/$scope/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [[ $scope == main ]]; then
      [[ -d $dir/res ]] && res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A src/main/assets -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"

config=$t/test-classes/com/android/tools
mkdir -p "$config"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > "$config/test_config.properties"

mkdir -p "$t/native"
gcc -shared -fPIC -O2 -Wall -I"$javahome/include" -I"$javahome/include/linux" \
  -o "$t/native/libnative-lib.so" src/main/cpp/native-lib.c
