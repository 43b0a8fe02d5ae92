#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources: unpacks the AAR dependencies onto the class
# paths, compiles the app's and the libraries' res with Debian's aapt into R and the resources
# package that Robolectric loads, and makes the certificate of the stand-in server (stubs/).
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
unpack() { # unpack <aar> <classes dir>
  local d=$T/aar/$(basename "$1" .aar)
  rm -rf "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  if [ "$2" = $T/classes ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in $T/aars/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/test-aars/*.aar; do unpack "$aar" $T/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evsatix.ismoke
PROPS

# The stand-in's certificate names every host of stubs/hosts; the tests trust it (see pom.xml).
if [ ! -f $T/stub-trust.p12 ]; then
  san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "%sdns:%s", (i > 2 ? "," : ""), $i }' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "san=$san" -keystore $T/stub-key.p12 -storetype PKCS12 -storepass stubpass
  keytool -exportcert -rfc -alias stub -keystore $T/stub-key.p12 -storepass stubpass -file $T/stub.pem
  keytool -importcert -noprompt -alias stub -file $T/stub.pem -keystore $T/stub-trust.p12 \
    -storetype PKCS12 -storepass stubpass
fi
