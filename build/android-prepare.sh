#!/bin/bash
# Turns the AARs that maven-dependency-plugin copied to target/aar/{main,test}/*.aar into what
# Maven and Robolectric can use:
#  1. their classes go into target/classes (main scope) or target/test-classes (test scope),
#     so that kotlinc, javac and surefire see them (Maven puts no AAR on a class path);
#  2. Debian's aapt compiles the app's res/ together with every AAR's res/ into
#     target/android/resources.ap_ (what Robolectric loads) and writes R.java for the app's
#     package and for each AAR's package (AARs carry no R classes; AGP would generate them).
# Usage (from the project's base directory): build/android-prepare.sh APP_MANIFEST APP_RES FRAMEWORK_RES_APK
set -euo pipefail
MANIFEST=$1; APP_RES=$2; FRAMEWORK=$3
T=target
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# 0. unpack each AAR (again only when it changed) into target/aar/<scope>/<name>/
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
    # AARs are compiled by aapt2; Debian's aapt (v1) needs <item type="id" .../> for <id .../>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # android:lStar (API 31) is not in Debian's framework-res.apk (API 29): declare a local attr
      # android_lStar instead, whose styleable field has the same name (ColorStateListItem_android_lStar)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
  fi
done
# an AAR that left the dependency list must not stay on the class path
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do [ -d "$d" ] && [ ! -f "${d%/}.aar" ] && rm -rf "$d"; done

# 1. classes
for scope in main test; do
  [ $scope = main ] && out=$T/classes || out=$T/test-classes
  mkdir -p "$out"
  for d in "$T"/aar/$scope/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
  done
  rm -f "$out"/META-INF/MANIFEST.MF
done
# merged class dirs: two AARs must not bring the same Kotlin module file or service file
dups=$(for d in "$T"/aar/*/*/; do for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -Z1 "$j" 'META-INF/*' 2>/dev/null; done; done \
       | grep -v '/$' | grep -v 'MANIFEST.MF' | sort | uniq -d || true)
[ -z "$dups" ] || { echo "AARs share META-INF files (merging would lose some): $dups" >&2; exit 1; }

# 2. resources + R classes
if [ ! -f "$MANIFEST" ]; then
  echo "android-prepare: no $MANIFEST, resources and R classes not generated"; exit 0
fi
mkdir -p $T/android/test $T/generated-sources/aapt  # aapt wants the file named AndroidManifest.xml
res_args=(-S "$APP_RES"); pkgs=()
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then res_args+=(-S "$d"res); fi
  if [ -s "$d"R.txt ] && [ -f "$d"AndroidManifest.xml ]; then
    p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# 2a. the manifest for tests, which aapt compiles into resources.ap_ (Robolectric reads both): the app's
#    plus the components that test-scope AARs declare (ui-test-manifest: ComponentActivity for
#    createComposeRule(); androidx.test:core: ActivityScenario's activities). Main-scope AAR
#    manifests are NOT merged (their androidx.startup providers would run in every test).
inside_application='BEGIN{RS="\001"} {s=$0; i=index(s,"<application"); if(!i) next; s=substr(s,i);
  j=index(s,">"); if (substr(s,j-1,1)=="/") next; s=substr(s,j+1); k=index(s,"</application>");
  if (k) printf "%s", substr(s,1,k-1)}'
inject=""
for m in "$T"/aar/test/*/AndroidManifest.xml; do
  [ -f "$m" ] && inject+=$(awk "$inside_application" "$m")
done
awk -v add="$inject" 'BEGIN{RS="\001"} {k=index($0,"</application>");
  if (k) printf "%s%s\n    %s", substr($0,1,k-1), add, substr($0,k); else printf "%s", $0}' \
  "$MANIFEST" > $T/android/test/AndroidManifest.xml
# Debian's framework-res is API 29, which lacks foregroundServiceType "microphone" (API 30): the
# host's copy of the manifest goes without it.
sed -i 's/ *android:foregroundServiceType="microphone"//' $T/android/test/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf $T/generated-sources/aapt/*
aapt package -f -m --auto-add-overlay \
  -M $T/android/test/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  $( [ -d "$(dirname "$MANIFEST")/assets" ] && echo -A "$(dirname "$MANIFEST")/assets" ) \
  -J $T/generated-sources/aapt -F $T/android/resources.ap_ \
  ${extra:+--extra-packages "$extra"}

echo "android-prepare: $(ls -d "$T"/aar/*/*/ 2>/dev/null | wc -l) AARs, R for: ${extra:-none}"
# the app's own R is src/main/java/it/dortalin/trascrivi/R.java (fixed ids, matched by res/values/public.xml)
rm -f $T/generated-sources/aapt/it/dortalin/trascrivi/R.java
