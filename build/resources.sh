#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, res for aapt) and makes R and
# target/resources.ap_ with Debian's aapt. Run by Maven in generate-sources.
set -e
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-aar
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p $T/aar/$n
  unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml -d $T/aar/$n || [ $? -eq 11 ]
  [ -f $T/aar/$n/classes.jar ] && unzip -qo $T/aar/$n/classes.jar -x 'META-INF/*' -d $T/classes
done
unzip -qo $T/test-aar-files/monitor.aar classes.jar -d $T/test-aar
pkgs=$(for m in $T/aar/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' $m | head -1; done | sort -u | paste -sd:)
res=$(for d in $T/aar/*/res; do [ -d $d ] && printf ' -S %s' $d; done)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -A src/main/assets -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ --extra-packages $pkgs
