#!/usr/bin/env bash
# Build step (called by Maven): lays the AARs' classes into target/classes, makes R with Debian's
# aapt from the app's and the libraries' res, and writes the config Robolectric reads.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/r-gen" "$target/generated-sources/r"

old_support() { case "$1" in com.android.support.*|android.arch.*) return 0;; esac; return 1; }

for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; }
done

# The old support classes go first, so that the androidx copies of shared classes win.
if [ ! -f "$target/aar/.classes-laid" ]; then
  for pass in old new; do
    for dir in "$target"/aar/*/; do
      name=$(basename "$dir")
      if old_support "$name"; then [ $pass = old ] || continue; else [ $pass = new ] || continue; fi
      for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
      done
    done
  done
  touch "$target/aar/.classes-laid"
fi

res_args=(); packages=()
for dir in "$target"/aar/*/; do
  old_support "$(basename "$dir")" && continue
  [ -d "${dir}res" ] && res_args+=(-S "${dir}res")
  if [ -s "${dir}R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -J "$target/r-gen" \
  -F "$target/resources.ap_" --extra-packages "$extra"

# aapt rewrites every R.java: copy only the changed ones, so stale ids never get compiled in.
(cd "$target/r-gen" && find . -name R.java) | while read -r f; do
  mkdir -p "$(dirname "$target/generated-sources/r/$f")"
  cmp -s "$target/r-gen/$f" "$target/generated-sources/r/$f" || cp "$target/r-gen/$f" "$target/generated-sources/r/$f"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ir.calrano.ticketadminqazvinticket
CONF
