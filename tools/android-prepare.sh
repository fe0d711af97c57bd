#!/usr/bin/env bash
# usage: android-prepare.sh BASEDIR ANDROID_ALL_JAR
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files, puts their classes into
# target/classes (so they are on Maven's compile+test classpath), compiles app + library resources
# with Debian's aapt v1 into target/android/resources.ap_ + R.java (app + every library package),
# and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
B="$1"; ALL="$2"; T="$B/target"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aars" "$T/android"
mkdir -p "$T/aars" "$T/classes" "$T/android/gen" "$T/android/assets" "$T/android/test-config/com/android/tools"

# 1. fwx.apk: placeholders (real ids from android-all's android.R) for public framework resources newer than API 29
X="$T/android/fwx"; mkdir -p "$X/res/values"
aapt dump resources "$FW" 2>/dev/null | sed -n 's/.*spec resource 0x[0-9a-f]* android:\([a-z]*\/[A-Za-z0-9_.]*\):.*/\1/p' | sort -u > "$X/have.txt"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$X/AndroidManifest.xml"
{ echo '<resources>'
  for t in attr color dimen drawable string integer bool id; do
    javap -cp "$ALL" -constants "android.R\$$t" | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\?[0-9]*\);/\1 \2/p' |
    while read -r n v; do
      grep -qx "$t/$n" "$X/have.txt" && continue
      case $t in
        attr) echo "<attr name=\"$n\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>";;
        color) echo "<color name=\"$n\">#ff000000</color>";;   dimen) echo "<dimen name=\"$n\">0dp</dimen>";;
        drawable) echo "<drawable name=\"$n\">#00000000</drawable>";; string) echo "<string name=\"$n\">x</string>";;
        integer) echo "<integer name=\"$n\">0</integer>";;    bool) echo "<bool name=\"$n\">false</bool>";;
        id) echo "<item type=\"id\" name=\"$n\"/>";;
      esac
      printf '<public type="%s" name="%s" id="0x%08x"/>\n' "$t" "$n" "$v"
    done
  done
  echo '</resources>'; } > "$X/res/values/fwx.xml"
aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -F "$X/fwx.apk" >/dev/null

# 2. unpack AARs; classes -> target/classes; sanitize res for aapt v1
RES_ARGS=(); PKGS=(); ASSET_ARGS=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aars/$n"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
      s{<dimen\s+name="([^"]+)"\s*>([0-9.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
      s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
      s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's{="\@id/}{="\@+id/}g' {} +
    # aapt2-only <macro>: inline @macro/x references, drop the definitions
    if grep -rqs '<macro' "$d/res"; then
      find "$d/res" -name '*.xml' -print0 | xargs -0 perl -0 -i -e '
        my %m; my @f=@ARGV; my %txt;
        for my $f (@f) { local $/; open my $h, "<", $f or die; $txt{$f}=<$h>; close $h;
          while ($txt{$f} =~ m{<macro\s+name="([^"]+)"\s*>([^<]*)</macro>}g) { $m{$1}=$2 } }
        for (1..5) { for my $k (keys %m) { $m{$k} =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge } }
        for my $f (@f) { my $t=$txt{$f}; $t =~ s{\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>}{}g;
          $t =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge;
          if ($t ne $txt{$f}) { open my $h, ">", $f or die; print $h $t; close $h } }'
    fi
    RES_ARGS+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && ASSET_ARGS+=(-A "$d/assets")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then PKGS+=("$p"); fi
done
[ -d "$B/src/main/assets" ] && ASSET_ARGS=(-A "$B/src/main/assets" "${ASSET_ARGS[@]}")
# R for every library package and the player component; androidx.cardview keeps the R it has in src/main/java
EXTRA=$(printf '%s\n' "${PKGS[@]}" com.evnedor.playercomponent | grep -vx androidx.cardview | sort -u | paste -sd: -)

# 3. aapt v1: app res first (wins), then libraries as auto-added overlays
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" -I "$X/fwx.apk" \
  -S "$B/src/main/res" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" -J "$T/android/gen" -F "$T/android/resources.ap_" 2>&1 \
  | { grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' || true; }
test "${PIPESTATUS[0]}" -eq 0

cat > "$T/android/test-config/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/android/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=dk.melnetix.eReolen
P
echo "android-prepare: $(ls "$T"/aar-files/*.aar | wc -l) aars, $(grep -c '<public' "$X/res/values/fwx.xml") fwx placeholders, ${#PKGS[@]} R packages"
