#!/bin/sh
# Run by Maven (generate-sources) in the project's root. Maven puts no AAR on a class path:
# this unpacks each AAR's classes into target/classes, and has aapt build AppCompat's R classes
# and the resource package that Robolectric loads (see src/test/resources/com/android/tools).
set -e
cd target
for aar in aar/*.aar; do
    unzip -qo "$aar" classes.jar -d "${aar%.aar}"
    unzip -qo "${aar%.aar}/classes.jar" -d classes
done
unzip -qo aar/com.android.support.appcompat-v7.aar 'res/*' -d appcompat
unzip -qo aar/com.android.support.support-compat.aar 'res/*' -d support-compat
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S appcompat/res -S support-compat/res \
    --extra-packages android.support.v7.appcompat:android.support.compat \
    -J generated-sources/r -F resources.apk
