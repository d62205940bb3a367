#!/usr/bin/env bash
# Unpacks the libraries' AARs, makes R for the app and each library with Debian's aapt,
# and writes the resources package and test config Robolectric reads.
# Called by Maven (pom.xml, antrun) as: build/aapt.sh <basedir> <target>
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
packages=(); resdirs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [[ -f $dir/classes.jar ]] && (cd "$target/classes" && jar xf "$dir/classes.jar")
  for lib in "$dir"/libs/*.jar; do [[ -f $lib ]] && (cd "$target/classes" && jar xf "$lib"); done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    # aapt1 does not know three aapt2-only forms
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    packages+=("$pkg"); resdirs+=(-S "$dir/res")
  fi
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -A "$base/src/main/assets" --extra-packages "$extra" \
  -S "$base/src/main/res" "${resdirs[@]}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quaratra
PROPS
for aar in "$target"/test-aars/*.aar; do
  [[ -f $aar ]] || continue
  tmp=$(mktemp -d); (cd "$tmp" && jar xf "$aar" classes.jar && cd "$target/test-classes" && jar xf "$tmp/classes.jar"); rm -rf "$tmp"
done
