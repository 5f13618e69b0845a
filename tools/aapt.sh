#!/usr/bin/env bash
# Turns the app's manifest and resources, with those of the libraries that libs/ unpacked, into R
# classes ($1/generated-sources/aapt) and a resource package ($1/resources.ap_), and tells Robolectric
# where they are ($1/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
libres="$root/libs/target/res"
# These libraries' R classes are committed under src/main/java.
committed="androidx.cardview com.github.pwittchen.reactivewifi"
# The maker's Android library names its resources through its own R.
packages=(com.fennevik.common.android)
args=()
while read -r name package; do
  args+=(-S "$libres/$name/res")
  case " $committed " in *" $package "*) ;; *) packages+=("$package") ;; esac
done < "$libres/packages.txt"
assets="$root/src/main/assets"
[ -d "$assets" ] || assets="$target/no-assets"
mkdir -p "$target/test-classes/com/android/tools" "$assets"
rm -rf "$target/generated-sources/aapt" && mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$assets" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# Nor is android:lStar (API 31), which androidx.core reads before the libraries' own lStar: both
# names give the index of the own one.
find "$target/generated-sources/aapt" -name R.java -exec sed -i -E \
  's/^( *public static final int ColorStateListItem_)lStar = ([0-9]+);/&\n\1android_lStar = \2;/' {} +
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.selbenor.devicemanager
PROPERTIES
