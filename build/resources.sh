#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (target/classes), and makes R.java and the resource table with aapt v1 for the app and for every
# library package. Robolectric finds the result through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=() pkgs=()
for f in $T/aars/*.aar; do
	d=$T/aar/$(basename "$f" .aar)
	if [ ! -d "$d" ]; then
		unzip -qo "$f" -d "$d"
		# aapt v1 rejects <id name="x"/> in values.xml
		[ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
	fi
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d $T/classes
	done
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		res+=(-S "$d/res")
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
		# src/main/java holds androidx.viewpager.R from the first commit
		[ "$p" != androidx.viewpager ] && pkgs+=("$p")
	fi
done
# Framework resources of API 34: aapt v1 cannot read the table of the android-all 15 jar
if [ ! -f $T/fw/framework.apk ]; then
	(cd $T/fw && unzip -qo android-all-res.jar AndroidManifest.xml resources.arsc && zip -q0 framework.apk AndroidManifest.xml resources.arsc)
fi
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
	-S src/main/res "${res[@]}" "${assets[@]}" -I $T/fw/framework.apk -J $T/generated-sources/r \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zalvorio.autotagger
PROPS
