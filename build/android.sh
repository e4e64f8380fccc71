#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar/{main,test}
# (classes.jar into target/classes or target/test-classes) and compiles the app's resources with
# the AARs' ones into target/resources.ap_ with Debian's aapt, writing R classes for the AAR
# packages. The app's own R.java is committed; res/values/public.xml pins its ids.
set -euo pipefail
fw=$1; t=target
rm -rf $t/aar/x $t/gen; mkdir -p $t/aar/x $t/gen $t/classes $t/test-classes
res=(); pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for a in $t/aar/$kind/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ $kind = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      # aapt 1 reads <id/> only as <item type="id"/>, and knows no android:lStar (API 31)
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e 's# android:lStar="[^"]*"##g' \
        -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"/d' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
rm $t/gen/com/torlato/app/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
