#!/usr/bin/env bash
# Android resource + AAR step of a Maven-only build (no Android SDK, no Gradle).
# Run by exec-maven-plugin in the `initialize` phase, right after
# maven-dependency-plugin has copied every AAR to
# target/aars/<scope>/<groupId>.<artifactId>-<version>.aar.
#
#   android-res.sh <project basedir> <project build dir> <android-all jar>
#
# Needs: bash, unzip, sed, awk, javap (JDK) and Debian's aapt:
#   apt-get install -y aapt android-framework-res
#
# 1. unzips every AAR to target/android/aar/<scope>/<name>/ and its classes.jar
#    (+ libs/*.jar) into target/classes (test-scoped AARs: target/test-classes);
# 2. builds a "framework stub" apk with the public android resources that are
#    newer than Debian's API-29 framework-res.apk (names + ids read from the
#    android-all jar's android.R classes), so aapt resolves android:lStar,
#    @android:color/system_accent1_500 etc. with their real ids;
# 3. stages app res + each library's res under target/android/, rewrites the
#    aapt2-only bits Debian's aapt (v1) rejects, and runs aapt once: R.java for
#    the app and for every library package (target/generated-sources/r) and one
#    resource apk (target/android/resources.ap_);
# 4. writes com/android/tools/test_config.properties for Robolectric.
# aapt error paths point into target/android/appres|libres (staged copies).
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$2
ANDROID_ALL=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

WORK=$OUT/android
AARS=$WORK/aar
GEN=$OUT/generated-sources/r
rm -rf "$WORK" "$GEN"
mkdir -p "$WORK/libres" "$GEN" "$OUT/classes" "$OUT/test-classes"

# ---- 1. classes -------------------------------------------------------------
for aar in "$OUT"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  name=$(basename "$aar" .aar)
  mkdir -p "$AARS/$scope/$name"
  # exit status 11: some of the patterns matched nothing (no libs/, no res/ ...)
  unzip -qo "$aar" -d "$AARS/$scope/$name" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' \
    2>/dev/null || [ $? -eq 11 ]
done
for dir in "$AARS"/*/*/; do
  scope=$(basename "$(dirname "$dir")")
  dest=$OUT/classes
  [ "$scope" = test ] && dest=$OUT/test-classes
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
      'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
  done
done

# ---- 2. framework stub with the public resources added after API 29 ---------
STUB=$WORK/fwstub
mkdir -p "$STUB/res/values" "$STUB/cls"
unzip -qo "$ANDROID_ALL" 'android/R$*.class' -d "$STUB/cls"
aapt dump resources "$FW" 2>/dev/null \
  | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' | sort -u > "$STUB/api29.txt"
types=$(cd "$STUB/cls/android" && ls 'R$'*.class | sed 's/R\$\(.*\)\.class/\1/' | grep -v '^styleable$')
# shellcheck disable=SC2086
(cd "$STUB/cls" && javap -constants $(for t in $types; do printf 'android.R$%s ' "$t"; done)) \
  | awk '/^public final class android.R\$/ { t=$4; sub(/android.R\$/,"",t); next }
         /public static final int .* = / { n=$5; v=$7; sub(/;$/,"",v); print t, n, v }' > "$STUB/api-new-all.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  # keep only names that API 29 does not have; java field names use _ where the resource has .
  awk 'NR==FNR { have[$1" "$2]=1; n=$2; gsub(/\./,"_",n); have[$1" "n]=1; next }
       !(($1" "$2) in have) {
         t=$1; n=$2; id=sprintf("0x%08x", $3)
         if (t=="style") gsub(/_/,".",n)
         if (t=="attr")        printf "<attr name=\"%s\"/>\n", n
         else if (t=="id")     printf "<item type=\"id\" name=\"%s\"/>\n", n
         else if (t=="style")  printf "<style name=\"%s\" parent=\"\"/>\n", n
         else if (t=="string") printf "<string name=\"%s\">x</string>\n", n
         else if (t=="color")  printf "<color name=\"%s\">#ff000000</color>\n", n
         else if (t=="dimen")  printf "<dimen name=\"%s\">0dp</dimen>\n", n
         else if (t=="integer") printf "<integer name=\"%s\">0</integer>\n", n
         else if (t=="bool")   printf "<bool name=\"%s\">false</bool>\n", n
         else if (t=="drawable") printf "<drawable name=\"%s\">#00000000</drawable>\n", n
         else next
         printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, id
       }' "$STUB/api29.txt" "$STUB/api-new-all.txt"
  echo '</resources>'
} > "$STUB/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/fwstub.apk"

# aapt's ResTable warns on each lookup into the stub ("ResourceType W ... entry
# index(N) is beyond type entryCount(N)" and the like, "warning: Package not
# found for resource #0101xxxx"): harmless, filtered out. Errors still show.
quiet_aapt() {
  local rc=0
  aapt "$@" 2> >(grep -vE '^ResourceType W |^warning: Package not found for resource #0101' >&2) || rc=$?
  wait
  return $rc
}

# ---- 3. app + library resources, aapt ----------------------------------------
# Debian's aapt (v1) has no res/navigation type: stage the app's res, move
# navigation/*.xml to xml/ and point @navigation/ references at @xml/
# (NavInflater reads the graph with Resources.getXml, whatever the type);
# R.navigation is added back to R.java below.
APPRES=$WORK/appres
cp -r "$BASE/src/main/res" "$APPRES"
NAV_NAMES=()
if [ -d "$APPRES/navigation" ]; then
  mkdir -p "$APPRES/xml"
  for f in "$APPRES"/navigation/*.xml; do
    n=$(basename "$f" .xml)
    [ -e "$APPRES/xml/$n.xml" ] && { echo "res/xml/$n.xml clashes with res/navigation/$n.xml" >&2; exit 1; }
    mv "$f" "$APPRES/xml/$n.xml"; NAV_NAMES+=("$n")
  done
  rmdir "$APPRES/navigation"
  grep -rlZ '@navigation/' "$APPRES" | xargs -0 -r sed -i 's#@navigation/#@xml/#g'
fi
RES_ARGS=(-S "$APPRES")
PKGS=()
for dir in "$AARS"/*/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -1)
  # a library needs an R class when it has resources or an R.txt that lists any
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$WORK/libres/$name"
    RES_ARGS+=(-S "$WORK/libres/$name")
  fi
done
# aapt2-only syntax that Debian's aapt (v1) rejects, rewritten in the staged copies:
#  <id name="x"/>                      -> <item type="id" name="x"/>
#  <attr format="..." name="android:x"/> (format on a framework attr) -> <attr name="android:x"/>
#  <dimen name="x">30%</dimen>         -> <item name="x" type="dimen" format="fraction">30%</item>
find "$APPRES" "$WORK/libres" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'

# aapt v1 resolves an @id/x in a layout/xml/menu file only if x is already
# known: forward references (aapt2 is fine with them) fail. @+id/x means the
# same id and creates it if needed.
find "$APPRES" "$WORK/libres" -name '*.xml' -not -path '*/values*' -print0 \
  | xargs -0 -r sed -i 's#"@id/#"@+id/#g'

# <macro name="m">value</macro> (aapt2 only; material >= 1.6 has ~400): inline
# every @macro/m reference, then drop the definitions.
MACROS=$WORK/macros.sed
grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$APPRES" "$WORK/libres" \
  | awk -v d=$'\001' '{
      match($0, /name="[^"]+"/); n = substr($0, RSTART + 6, RLENGTH - 7)
      v = $0; sub(/^<macro name="[^"]+">/, "", v); sub(/<\/macro>$/, "", v)
      gsub(/[\\&]/, "\\\\&", v)
      printf "s%s@macro/%s([^A-Za-z0-9_.])%s%s\\1%sg\n", d, n, d, v, d
      printf "s%s@macro/%s$%s%s%sg\n", d, n, d, v, d
    }' > "$MACROS" || true
if [ -s "$MACROS" ]; then
  for _ in 1 2 3 4 5; do   # macros may point at macros
    files=$(grep -rl '@macro/' "$APPRES" "$WORK/libres" || true)
    [ -z "$files" ] && break
    echo "$files" | xargs sed -i -E -f "$MACROS"
  done
  find "$APPRES" "$WORK/libres" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E '/<macro name="[^"]+">[^<]*<\/macro>/d'
  if grep -rn '@macro/' "$APPRES" "$WORK/libres" | head -3 | grep . >&2; then echo "unresolved @macro/ references" >&2; exit 1; fi
fi

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSETS_ARGS=(-A "$BASE/src/main/assets")

# -S order = precedence (first wins): app first, then libraries (alphabetical).
AAPT_ARGS=(package -f -m --auto-add-overlay --no-version-vectors
  -M "$BASE/src/main/AndroidManifest.xml"
  "${RES_ARGS[@]}" "${ASSETS_ARGS[@]}"
  -I "$FW" -I "$STUB/fwstub.apk"
  --extra-packages "$EXTRA"
  -J "$GEN" -F "$WORK/resources.ap_")
printf '%q ' aapt "${AAPT_ARGS[@]}" > "$WORK/aapt-command.txt"
quiet_aapt "${AAPT_ARGS[@]}"

if [ ${#NAV_NAMES[@]} -gt 0 ]; then
  RJ="$GEN/$(echo "$APP_PKG" | tr . /)/R.java"
  nav_class=$(for n in "${NAV_NAMES[@]}"; do
      id=$(sed -n "/public static final class xml {/,/^    }/s/.* int $n=\(0x[0-9a-f]*\);/\1/p" "$RJ")
      printf '        public static final int %s=%s;\n' "$n" "$id"
    done)
  # insert "public static final class navigation { ... }" before R's closing brace
  head -n -1 "$RJ" > "$RJ.tmp"
  printf '    public static final class navigation {\n%s\n    }\n}\n' "$nav_class" >> "$RJ.tmp"
  mv "$RJ.tmp" "$RJ"
fi

# ---- AIDL: Debian's aidl turns src/main/aidl into Java ----------------------
AIDL_SRC=$BASE/src/main/aidl
AIDL_OUT=$OUT/generated-sources/aidl
rm -rf "$AIDL_OUT"; mkdir -p "$AIDL_OUT"
if [ -d "$AIDL_SRC" ]; then
  command -v aidl >/dev/null || { echo "aidl not found: apt-get install -y aidl" >&2; exit 1; }
  find "$AIDL_SRC" -name '*.aidl' -print0 | xargs -0 -r -n1 aidl -I"$AIDL_SRC" -o"$AIDL_OUT"
fi

# ---- 4. Robolectric's view of the "merged" app ----------------------------
mkdir -p "$OUT/test-classes/com/android/tools"
# (binary resources: Robolectric reads the compiled apk; the manifest is the
# app's own, not merged with the libraries' manifests)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
EOF
