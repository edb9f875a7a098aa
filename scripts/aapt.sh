set -e
# Unpacks the AARs that Maven copied to target/aar, links the resources with Debian's aapt into
# target/app.apk, compiles R into target/classes and tells Robolectric where the APK is.
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/classes" "$T/aar-x" "$T/r"
mkdir -p "$T/classes" "$T/r" "$T/aar-x" "$T/test-classes/com/android/tools"
RES=""
PKGS=""
for aar in "$T"/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt 1 reads neither API 31+ folders nor some aapt2-only forms: rewrite those.
        rm -rf "$d"/res/*-v3[1-9]*
        find "$d/res" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/"@id\//"@+id\//g' \
            -e 's/<dimen name="\([^"]*\)">\([^<]*%\)<\/dimen>/<item type="dimen" format="fraction" name="\1">\2<\/item>/g' {} +
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.apk" -J "$T/r" --extra-packages "${PKGS#:}"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=com.ralvero.ajinkyachem
PROPS
