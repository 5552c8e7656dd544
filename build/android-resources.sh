#!/bin/sh
# Unpacks the support AARs, puts their classes on the class path and makes R and the resource apk
# with aapt. Arguments: framework-res.apk, the compile AARs, the test AARs (space-separated).
set -e
framework=$1
aars=$2
testaars=$3
out=target/aars
mkdir -p $out target/classes target/test-classes target/generated-sources/r
unpack() {
    dir=$out/$(echo "$1" | sed 's|.*/repository/||; s|/[^/]*$||; s|/|_|g')
    [ -d "$dir" ] || unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
        fi
    done
    echo "$dir"
}
res=""
packages=""
for aar in $aars; do
    dir=$(unpack "$aar" target/classes)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$res -S $dir/res"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
done
for aar in $testaars; do
    unpack "$aar" target/test-classes > /dev/null
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res $res -A src/main/assets \
    --extra-packages "$packages" \
    -J target/generated-sources/r -F target/resources.ap_
