#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources). Does what AGP would do for a unit-test build:
#  - unpacks the androidx AARs/jars that maven-dependency-plugin copied (non-transitively) and merges
#    their classes (classes.jar + libs/*.jar) into target/classes (main) or target/test-classes (test);
#  - runs Debian's aapt over the app's res/ plus every AAR's res/ -> R.java for the app package and
#    for every AAR package (same ids), and the binary resource apk that Robolectric loads;
#  - compiles the R classes into target/classes (like AGP's R.jar).
#  - copies src/main/java, less the pom's EXCLUDE BLOCK, to <target-dir>/main-src (the compiled sources).
# Usage: android-res.sh <basedir> <target-dir> <androidx-main-dir> <androidx-test-dir> [excluded paths]
set -euo pipefail
basedir=$1 target=$2 main_dir=$3 test_dir=$4 excludes=${5:-}
cd "$basedir"
case $target in /*) ;; *) target=$PWD/$target ;; esac
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$framework" ] || ! command -v unzip >/dev/null; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then # fresh machine: Debian's packages
    { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip; } >&2
  fi
fi
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "android-res.sh: needs Debian's aapt + framework-res: apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi
bin=${JAVA_HOME:+$JAVA_HOME/bin/}
out=$target/android
# start from empty class dirs (this runs before any compiler): no stale library classes after a version bump
rm -rf "$out" "$target/classes" "$target/test-classes" "$target/main-src"
mkdir -p "$out/aar" "$out/aapt" "$out/gen" "$out/assets" "$target/classes" "$target/test-classes"
cp -R src/main/java "$target/main-src"
cp -R stubs/rdp-native/. "$target/main-src/"
for x in $excludes; do rm -rf "$target/main-src/$x"; done

unpack() { # unpack <zip> <dir>; unzip is ~4x faster than a JVM per archive
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "${bin}jar" xf "$1"); fi
}
res_args=() packages=() test_manifests=()
explode() { # explode <dir of .aar/.jar> <classes destination> [test]
  local src=$1 dest=$2 f d j q
  for f in "$src"/*.jar; do [ -e "$f" ] && unpack "$f" "$dest"; done
  for f in "$src"/*.aar; do
    d=$out/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unpack "$f" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unpack "$j" "$dest"; done
    [ "${3:-}" = test ] && test_manifests+=("$d/AndroidManifest.xml")
    # an R class (same ids as the app's) for every library that has symbols, as AGP makes
    [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    aapt1_res "$d/res"
    res_args+=(-S "$d/res")
  done
}
aapt1_res() { # make a res/ copy digestible for aapt (v1) + framework-res API 29
  local q
  # framework-res.apk is API 29: drop resource folders qualified for newer APIs (they may use attrs it lacks)
  for q in "$1"/*; do
    if [[ $q =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > 29 )); then rm -rf "$q"; fi
  done
  # aapt2-only shorthand that aapt (v1) rejects: <id name="x"/> -> <item name="x" type="id"/>
  # android:lStar (API 31) is unknown to framework-res 29: drop it from <declare-styleable> (aliased in R below)
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
}
cp -R src/main/res "$out/app-res" && aapt1_res "$out/app-res"
explode "$main_dir" "$target/classes"
explode "$test_dir" "$target/test-classes" test
# merged assets: the libraries', then the app's on top
for a in "$out"/aar/*/assets src/main/assets; do [ -d "$a" ] && cp -R "$a"/. "$out/assets/"; done
rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"

# Manifest for aapt and Robolectric: the app's, plus the <activity> entries of the test AARs
# (ui-test-manifest's androidx.activity.ComponentActivity, which createComposeRule() launches),
# as AGP's merge of a debugImplementation ui-test-manifest would give. Other AAR entries are not merged.
for m in "${test_manifests[@]}"; do
  awk '/<activity/{a=1; open=1} a{print} a&&open&&/>/{open=0; if (/\/>/) a=0} a&&/<\/activity>/{a=0}' "$m"
done > "$out/test-activities.xml"
awk 'NR==FNR{add=add $0 "\n"; next} /<\/application>/{printf "%s", add} {print}' \
  "$out/test-activities.xml" src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"

# aapt gets a copy without the android: attributes that framework-res (API 29) lacks (enableOnBackInvokedCallback,
# dataExtractionRules, ...: "No resource identifier found for attribute"); Robolectric reads the full one.
aapt dump resources "$framework" | sed -n 's|.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z_]*\):.*|\1|p' > "$out/api29-attrs.txt"
awk 'NR==FNR{known[$1]=1; next}
     {line=$0; res=""
      while (match(line, /android:[A-Za-z_]+="[^"]*"/)) {
        a=substr(line, RSTART, RLENGTH); n=substr(a, 9); sub(/=.*/, "", n)
        res=res substr(line, 1, RSTART-1) ((n in known) ? a : ""); line=substr(line, RSTART+RLENGTH)
      }
      print res line}' "$out/api29-attrs.txt" "$out/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"

# App res first: with --auto-add-overlay the first -S wins.
aapt package -f -m --auto-add-overlay \
  -M "$out/aapt/AndroidManifest.xml" -S "$out/app-res" "${res_args[@]}" \
  -A "$out/assets" -I "$framework" -J "$out/gen" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# keep androidx.core's R.styleable.ColorStateListItem_android_lStar linkable: point it at the app:lStar slot
find "$out/gen" -name R.java -exec sed -i 's|^[[:space:]]*public static final int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*\([0-9]*\);|&\n        public static final int ColorStateListItem_android_lStar = \1;|' {} +
"${bin}javac" -nowarn -encoding UTF-8 --release 17 -d "$target/classes" $(find "$out/gen" -name R.java)
echo "android-res.sh: $((${#res_args[@]} / 2)) AAR res dirs, ${#packages[@]} library R packages, $(find "$out/gen" -name R.java | wc -l) R classes, $(du -h "$out/resources.ap_" | cut -f1) resource apk"
