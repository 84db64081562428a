#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes into
# target/classes, test-scope ones into target/test-classes) and makes R and the resource
# package with Debian's aapt.
set -e
for scope in compile test; do
    out=target/classes
    [ $scope = test ] && out=target/test-classes
    mkdir -p $out
    for aar in target/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar-unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'
    done
done
mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S target/aar-unpacked/com.android.support.appcompat-v7-28.0.0/res \
    -S target/aar-unpacked/com.android.support.support-compat-28.0.0/res \
    -S target/aar-unpacked/com.android.support.coordinatorlayout-28.0.0/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/aapt -F target/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
