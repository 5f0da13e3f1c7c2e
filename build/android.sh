#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs and the apklib that
# maven-dependency-plugin copied, puts their classes on the class path and runs aapt for R and
# the resource apk that Robolectric loads.
set -euo pipefail
base=$1
target=$2
cd "$target"
gen=generated-sources/r
rm -rf aar apklib "$gen"
mkdir -p aar apklib "$gen" classes test-classes

# Robolectric's own AARs (androidx.test) go to the test class path only.
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    case "$d" in aar/monitor-*|aar/espresso-*) out=test-classes;; *) out=classes;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
    done
done

# viewpagerindicator is an apklib: its sources compile with the app. Its stale support jars stay
# out, and IcsLinearLayout's private hasDividerBeforeChildAt clashes with a hidden framework method.
vpi=apklib/viewpagerindicator
unzip -qo aars/library-2.4.1.apklib -d "$vpi"
sed -i 's/hasDividerBeforeChildAt/hasIcsDividerBeforeChildAt/g' "$vpi"/src/com/viewpagerindicator/IcsLinearLayout.java

res=(-S "$base/src/main/res")
pkgs=()
for d in aar/*/ "$vpi"/; do
    case "$d" in aar/monitor-*|aar/espresso-*) continue;; esac
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
done

aapt package -f -m --auto-add-overlay -J "$gen" \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
