#!/usr/bin/env bash
# Stands in for the Android Gradle plugin's resource steps, run by Maven before compiling.
# 1. Unpacks each AAR that Maven copied to target/android/aars: its classes (and libs/) into
#    target/classes, so the Kotlin and Java compilers and the tests see them; its res/ for aapt.
# 2. Links src/main/res and src/main/assets with the libraries' res/ by Debian's aapt2 against the
#    framework-res.apk into target/android/resources.ap_, with the app's ids pinned to the numbers
#    in R.java (stable ids made from R.java for the resources that exist), and checks them.
# 3. Writes each library package's R.java from aapt's symbols (the app compiles its own R.java),
#    and com/android/tools/test_config.properties, which tells Robolectric where all this lies.
set -euo pipefail
shopt -s nullglob
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
out=$target/android
classes=$target/classes
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rjava=$base/src/main/java/com/velvolin/iptv/R.java
command -v aapt2 >/dev/null && [ -f "$framework" ] ||
  { echo "android-res: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }
mkdir -p "$out/aar" "$classes" "$gen"

# 1. Unpack the AARs.
libres=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do  # META-INF too: Kotlin's module files
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
      # framework-res of API 29 lacks android:lStar.
      find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i \
        -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar"/d' -e '/<item name="lStar"/d'
    fi
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && libres+=("$dir/res")
done

# 2. Compile each resource folder, then link them, the app's last so that it overrides, with the
#    app's ids pinned to R.java's numbers (aapt2's stable ids, for the resources that exist).
flat=$out/flat
rm -rf "$flat" "$out/r" && mkdir -p "$flat" "$out/r" "$base/src/main/assets"
overlays=()
for dir in "${libres[@]}"; do
  [ -f "$dir/../.flat.zip" ] || aapt2 compile --dir "$dir" -o "$dir/../.flat.zip"
  overlays+=(-R "$dir/../.flat.zip")
done
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
# R.java lines "public static final class TYPE" and "public static int NAME = VALUE;" -> TYPE NAME VALUE
awk '/static final class/ { type = $5 } type != "styleable" && /public static int [A-Za-z_0-9]+ = [0-9]+;/ { sub(";", "", $6); print type, $4, $6 }' \
  "$rjava" > "$out/rjava.txt"
link() {
  aapt2 link --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 34 \
    --manifest "$base/src/main/AndroidManifest.xml" -I "$framework" "${overlays[@]}" -R "$flat/app.zip" \
    -A "$base/src/main/assets" --stable-ids "$out/stable-ids.txt" --output-text-symbols "$out/R.txt" \
    --java "$out/r" -o "$out/resources.ap_"
}
# Once to learn which of R.java's resources exist, then again with those pinned.
: > "$out/stable-ids.txt"
link
awk 'NR == FNR { if ($1 == "int") have[$2 " " $3] = 1; next }
     ($1 " " $2) in have { n = $2; if ($1 == "style") gsub("_", ".", n); printf "com.velvolin.iptv:%s/%s = 0x%08x\n", $1, n, $3 }' \
  "$out/R.txt" "$out/rjava.txt" > "$out/stable-ids.txt"
link
# Every pinned resource must have the number R.java gives it.
awk 'NR == FNR { if ($1 == "int") got[$2 " " $3] = $4; next }
     ($1 " " $2) in got && got[$1 " " $2] != sprintf("0x%08x", $3) { print "android-res: " $1 "/" $2 " is " got[$1 " " $2] ", R.java says " $3; bad = 1 }
     END { exit bad }' "$out/R.txt" "$out/rjava.txt"

# 3. Library R classes: each package's own symbols (its R.txt) with the linked values.
rm -rf "$gen" && mkdir -p "$gen"
for dir in "$out"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ ! -f "$gen/${pkg//.//}/R.java" ] || continue
  mkdir -p "$gen/${pkg//.//}"
  awk -v pkg="$pkg" 'NR == FNR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want { line[$2] = line[$2] sprintf("    public static %s %s = %s;\n", $1, $3, substr($0, index($0, $4))) }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in line) printf "  public static final class %s {\n%s  }\n", t, line[t]
      print "}"
    }' "$dir/R.txt" "$out/R.txt" > "$gen/${pkg//.//}/R.java"
done

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.velvolin.iptv
EOF
