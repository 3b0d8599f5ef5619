#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project root, after
# maven-dependency-plugin copied the Android libraries to target/android-libs/{main,test}.
#  1. unpacks the classes of every AAR (classes.jar + libs/*.jar) and androidx jar into
#     target/classes (main) or target/test-classes (test), so kotlinc, javac and Surefire see them;
#  2. links the app's resources with the AARs' resources using Debian's aapt against
#     framework-res.apk: target/resources.ap_ (+ R.java of each AAR package into
#     target/generated-sources/aapt). The app's own R is the committed src/main/java/.../R.java;
#     res/values/public.xml pins its ids, and the build stops if the two disagree;
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
set -euo pipefail
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
GEN=$T/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. classes ---------------------------------------------------------------------------------------
unpack() { # $1 = libs dir, $2 = classes dir
  local stamp=$T/aar/.unpacked-$(basename "$1") f d j
  [ -f "$stamp" ] && [ "$stamp" -nt pom.xml ] && return 0
  rm -rf "$2" && mkdir -p "$2" $T/aar  # fresh: no classes left from other library versions
  for f in "$1"/*; do
    case "$f" in
      *.aar)
        d=$T/aar/$(basename "$f" .aar)
        rm -rf "$d" && mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done ;;
      *.jar) unzip -qo "$f" -d "$2" ;;
    esac
  done
  rm -rf "$2/META-INF/versions" "$2/module-info.class" "$2/META-INF/MANIFEST.MF"
  touch "$stamp"
}
unpack $T/android-libs/main $T/classes
unpack $T/android-libs/test $T/test-classes

# 2. resources -------------------------------------------------------------------------------------
pkg() { sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$1"; }
S=(); P=()
for d in $T/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's <id name=".."/> shorthand, nor android:lStar (API 31; framework-res is API 29)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    S+=(-S "$d/res")
  fi
  # an R class is needed for every library whose code refers to resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    P+=("$(pkg "$d/AndroidManifest.xml")")
  fi
done
APP_PKG=$(pkg $MANIFEST)
# The manifest Robolectric gets: + what ui-test-manifest adds to a Gradle debug build (createComposeRule()
# launches a bare ComponentActivity); - attributes newer than API 29, which aapt cannot link.
sed -E -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  -e 's# android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig|memtagMode|preserveLegacyExternalStorage|requestRawExternalStorageAccess|allowNativeHeapPointerTagging|gwpAsanMode)="[^"]*"##g' \
  $MANIFEST > $T/AndroidManifest.xml
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$GEN" && mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${S[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -F $T/resources.ap_ -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"}

# the committed R.java must match what aapt assigned; then drop aapt's copy of it
APP_R=$GEN/${APP_PKG//.//}/R.java
COMMITTED_R=src/main/java/${APP_PKG//.//}/R.java
bad=0
while read -r name value; do
  hex=$(printf '0x%08x' "$value")
  grep -qE "int $name=$hex;" "$APP_R" || { echo "R.java: $name=$value ($hex) not what aapt assigned (see res/values/public.xml)" >&2; bad=1; }
done < <(sed -nE 's/.*int ([A-Za-z0-9_]+) *= *([0-9]+);.*/\1 \2/p' "$COMMITTED_R")
[ $bad = 0 ] || exit 1
rm "$APP_R"

# 3. Robolectric -----------------------------------------------------------------------------------
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
