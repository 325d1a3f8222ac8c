#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (see README, "How it builds"):
# 1. unzips each AAR that maven-dependency-plugin copied into target/aars/{main,test}, putting its
#    classes.jar and libs/*.jar contents into target/classes (main) or target/test-classes (test),
#    META-INF included, so that Maven's class paths hold them;
# 2. links src/main/res with every main AAR's res through Debian's aapt (v1) into
#    target/resources.ap_, which Robolectric loads, and writes the libraries' R classes into
#    target/generated-sources/r. The app's own R.java is hand-written and stays.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/aar"
for scope in main test; do
  out=$t/classes; [[ $scope == test ]] && out=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    [[ -e $aar ]] || continue
    name=$(basename "$aar" .aar); dir=$t/aar/$name
    [[ -e $dir/.done ]] && continue
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -e $jar ]] && unzip -qo "$jar" -d "$out"
    done
    # aapt v1 rejects the short form <id name="x"/> that some libraries use.
    [[ -d $dir/res ]] && find "$dir/res" -name '*.xml' -path '*values*' -exec \
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    [[ $scope == test ]] && rm -rf "$dir/res"
    touch "$dir/.done"
  done
done

# The framework to link against: android-all 14's resources, zipped as one file.
fw=$t/framework.apk
[[ -e $fw ]] || (cd "$t/framework" && zip -q ../framework.apk resources.arsc AndroidManifest.xml)

args=() pkgs=()
for dir in "$t"/aar/*/; do
  [[ -d $dir/res ]] || continue
  args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
gen=$t/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$fw" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
rm -f "$gen/com/cyvatro/app/R.java"
