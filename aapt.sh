#!/bin/sh
# Run by Maven (process-sources): puts the AARs' classes on the class path and has Debian's aapt
# make R for the app and its libraries, and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
rm -rf target/classes target/test-classes target/aar target/r
mkdir -p target/classes target/aar target/r
packages=""
resources=""
for aar in target/dependency/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "target/aar/$name"
    unzip -qo "$aar" -d "target/aar/$name"
    if [ -f "target/aar/$name/classes.jar" ]; then
        unzip -qo "target/aar/$name/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    if [ -d "target/aar/$name/res" ]; then
        resources="$resources -S target/aar/$name/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aar/$name/AndroidManifest.xml" | head -n 1)
        packages="${packages:+$packages:}$package"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $resources -J target/r -F target/app.apk
javac -nowarn -d target/classes $(find target/r -name R.java)
