#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to $1/aars: its classes (classes.jar and libs/*.jar) into
# $1/classes, so that this module's jar holds them, and its resources into $1/res/<aar>/, mended
# where Debian's aapt (API 29) can't read them; $1/res/packages.txt lists "<aar> <package>".
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/res"
: > "$target/res/packages.txt.new"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/res/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
      # Nor are API 30+ resource folders; it wants ids declared (@+id) before they are named.
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      # <id name="x"/> and android:lStar (API 31) are unknown to this aapt.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' -e 's/ android:lStar="[^"]*"//g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#' {} +
      # Nor are <macro>s (API 31): each use of one gets its value, as aapt2 would give it.
      find "$dir/res" -name '*.xml' -exec sed -n -E \
        's#.*<macro name="([^"]+)">([^<]*)</macro>.*#s|@macro/\1(["<])|\2\\1|g#p' {} + > "$dir/macros.sed"
      if [ -s "$dir/macros.sed" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -E -f "$dir/macros.sed" -e '/<macro name=/d' {} +
      fi
    fi
    touch "$dir/.done"
  fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    echo "$name $package" >> "$target/res/packages.txt.new"
  fi
done
mv "$target/res/packages.txt.new" "$target/res/packages.txt"
