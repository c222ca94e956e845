#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): Maven puts no AAR on a class path and can't link
# Android resources. This unpacks each AAR's classes into target/classes (main) or
# target/test-classes (test only), links the app's res with every AAR's res by Debian's aapt v1
# into target/resources.ap_ (what Robolectric loads), and compiles the libraries' R classes.
# The app's own R stays src/main/java/com/brararia/app/R.java (ids fixed by res/values/public.xml).
set -euo pipefail
base=$1 out=$2
work=$out/aar-unpacked gen=$out/r-gen
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$out/classes" "$out/test-classes"
res=() pkgs=()
for aar in "$out"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  dest=$out/test-classes
  [ -e "$out/aar/main/$name.aar" ] && dest=$out/classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither aapt2's <id name=".."/> shorthand nor API 31's android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$gen/com/brararia/app/R.java"
# androidx.core reads this styleable index under its android: name; it is the same slot as lStar.
sed -i 's/^\(\s*public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' \
  "$gen/androidx/core/R.java"
find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$out/classes"
