#!/usr/bin/env bash
# Android's part of the build, run by Maven (exec-maven-plugin) from the project's root after the
# AARs were copied to target/aars: unpacks each AAR's classes (main ones into target/classes, test
# ones into target/test-classes), makes R and the resource APK with Debian's aapt from src/main/res
# and the libraries' res, generates BuildConfig, and points Robolectric at the result.
# Arguments: framework-res.apk, version name.
set -euo pipefail
framework_res=$1
version_name=$2
target=target
android=$target/android
mkdir -p "$android" "$target/classes" "$target/test-classes/com/android/tools"

packages=(androidx.activity androidx.autofill androidx.compose.foundation androidx.compose.material3
    androidx.compose.ui androidx.compose.ui.graphics androidx.core androidx.core.viewtree
    androidx.customview androidx.customview.poolingcontainer androidx.dynamicanimation
    androidx.legacy.coreutils androidx.lifecycle.runtime androidx.lifecycle.viewmodel androidx.loader
    androidx.media androidx.media3.exoplayer androidx.media3.session androidx.media3.ui
    androidx.navigationevent androidx.recyclerview androidx.savedstate androidx.startup
    androidx.test.core androidx.test.espresso.core androidx.test.ext.junit androidx.transition
    androidx.window)

# Unpack the AARs once per change of the dependency set.
stamp=$android/aars.stamp
if [ ! -f "$stamp" ] || [ pom.xml -nt "$stamp" ]; then
    rm -rf "$android/aar"
    (cd "$target/aars/all" && find . -name '*.aar' | sort) | while read -r aar; do
        # ./group/path/artifact/version/artifact-version.aar: one folder per group and artifact.
        key=$(dirname "$(dirname "$aar")")
        dest=$android/aar/$key
        mkdir -p "$dest"
        unzip -q -o "$target/aars/all/$aar" -d "$dest"
        if [ -f "$target/aars/main/$aar" ]; then out=$target/classes; else out=$target/test-classes; fi
        for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ -d "$dest/res" ]; then
            # This framework-res predates API 31: ids declared as <id/> and android:lStar fail.
            find "$dest/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#\s*android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\/>/d' {} +
        fi
    done
    touch "$stamp"
fi

res_args=(-S src/main/res)
for res in $(find "$android/aar" -mindepth 1 -type d -name res -prune | sort); do
    res_args+=(-S "$res")
done

sed 's/\${applicationId}/ca.tallanor.alice/g' src/main/AndroidManifest.xml > "$android/AndroidManifest.xml"
rm -rf "$android/gen" && mkdir -p "$android/gen/ca/tallanor/alice"
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$android/AndroidManifest.xml" -I "$framework_res" "${res_args[@]}" -A src/main/assets \
    -J "$android/gen" -F "$android/resources.ap_"
# aapt writes no folder entries, and Robolectric's AssetManager.list() sees only folders that have one.
(cd src/main && find assets -mindepth 1 -type d -exec zip -q "../../$android/resources.ap_" {} +)

cat > "$android/gen/ca/tallanor/alice/BuildConfig.java" <<JAVA
package ca.tallanor.alice;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "ca.tallanor.alice";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "$version_name";
}
JAVA
javac -nowarn --release 17 -d "$target/classes" $(find "$android/gen" -name '*.java')

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$android/resources.ap_
android_merged_manifest=$root/$android/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=ca.tallanor.alice
PROPS
