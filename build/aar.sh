#!/bin/sh
# Puts the AARs that copy-dependencies left in target/aar on the class paths (their classes.jar
# unzipped into target/classes, or target/test-classes for test-only ones) and runs aapt once to
# make R for the app and each library, and target/resources.ap_ for Robolectric.
set -e
T=target
res=""; assets=""; pkgs=""
for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    mkdir -p $out
    for aar in $T/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ $scope = test ] && [ -e $T/aar/main/$name.aar ] && continue
        x=$T/aar/x/$name
        rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
        [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $out
        [ $scope = main ] || continue
        [ -d "$x/res" ] && res="$res -S $x/res"
        [ -d "$x/assets" ] && assets="$assets -A $x/assets"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
        pkgs="$pkgs${pkgs:+:}$pkg"
    done
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
