#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and lets Debian's aapt make the R classes of the app
# and of every library with resources, and the resource package target/resources.ap_ that Robolectric loads.
set -euo pipefail
target=target
aars=$target/aar
res=(-S src/main/res)
pkgs=()
for f in "$aars"/*.aar; do
	d=${f%.aar}
	rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
	case $(basename "$d") in
		androidx.test.*) into=$target/test-classes ;;
		*) into=$target/classes ;;
	esac
	mkdir -p "$into" && unzip -qo "$d/classes.jar" -d "$into"
	[ -d "$d/res" ] && res+=(-S "$d/res")
	if [ -s "$d/R.txt" ]; then
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
mkdir -p $target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J $target/generated-sources/r \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $target/resources.ap_
