#!/usr/bin/env bash
# Brings in the Android libraries listed in android-artifacts.txt (without Maven's transitive
# resolution, which fails on Google's POMs), puts their classes on the main or test classpath,
# and builds the app's resources and R classes with Debian's aapt. Run by Maven before compiling.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T" target/classes target/test-classes/com/android/tools target/generated-sources/r

if [ ! -f "$T/.fetched" ]; then
  items=$(grep -v '^#' android-artifacts.txt | while read -r scope gav; do
    IFS=: read -r g a v t <<<"$gav"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><outputDirectory>$scope</outputDirectory></artifactItem>"
  done)
  cat >"$T/pom.xml" <<EOF
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-deps</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version>
<configuration><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>
EOF
  mvn -B -q -f "$T/pom.xml" dependency:copy
  touch "$T/.fetched"
fi

# Classes: each library's jar (an AAR's classes.jar) unpacked onto its classpath; one class in two
# libraries means version skew, so the build stops.
rm -rf "$T/jars" "$T/res" "$T"/*-classes.txt.new && mkdir -p "$T/jars" "$T/res"
unz() { unzip -qo "$@" 2>/dev/null || [ $? -eq 11 ]; }  # 11: nothing matched, as in a library with no classes
packages=()
for scope in main test; do
  dest=target/classes; [ "$scope" = test ] && dest=target/test-classes
  for f in "$T/$scope"/*; do
    n=$(basename "${f%.*}")
    if [[ $f == *.aar ]]; then
      unzip -qo "$f" classes.jar -d "$T/x" && mv "$T/x/classes.jar" "$T/jars/$n.jar"
      if [ "$scope" = main ]; then
        packages+=("$(unzip -p "$f" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
        unz "$f" 'res/*' -d "$T/res/$n"
      fi
    else
      cp "$f" "$T/jars/$n.jar"
    fi
    unz "$T/jars/$n.jar" -x META-INF/MANIFEST.MF -d "$dest"
    unzip -Z1 "$T/jars/$n.jar" | grep '\.class$' | grep -v -e '^META-INF/' -e 'module-info' >>"$T/$scope-classes.txt.new" || true
  done
done
dups=$(cat "$T"/*-classes.txt.new | sort | uniq -d | head -5)
rm -f "$T"/*-classes.txt.new
if [ -n "$dups" ]; then echo "Classes found in two libraries:"; echo "$dups"; exit 1; fi

# aapt v1 reads neither aapt2's <id name=".."/> nor attributes that the API 29 framework lacks.
grep -rl '<id name=' "$T/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
grep -rl 'android:lStar' "$T/res" | xargs -r sed -i -E -e 's#android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' || true

res_args=(-S src/main/res)
for d in "$T"/res/*/res; do res_args+=(-S "$d"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FW" --min-sdk-version 26 --target-sdk-version 34 --extra-packages "$extra" \
  -J target/generated-sources/r -F target/resources.ap_

cat >target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solribex.sped
EOF
