#!/usr/bin/env bash
# Run by the pom at generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class paths, and links the app's resources with theirs
# through Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -eu
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
for f in $t/aar/*.aar; do
  n=$(basename "$f" .aar); d=$t/aar/$n
  [ -d "$d" ] && continue
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  case $n in monitor|espresso-idling-resource) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  # aapt1 reads neither resources qualified for API 30 and above nor these newer forms.
  if [ -d "$d/res" ]; then
    mkdir -p $t/res/$n && cp -r "$d/res" $t/res/$n/ && rm -rf $t/res/$n/res/*-v[34]?
    find $t/res/$n/res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
    find $t/res/$n/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
done
# Dependents first: the first match wins.
S=""
for n in material appcompat appcompat-resources cardview constraintlayout coordinatorlayout drawerlayout \
  fragment recyclerview transition viewpager2 lifecycle-viewmodel-savedstate lifecycle-livedata \
  lifecycle-livedata-core-ktx lifecycle-livedata-core lifecycle-runtime-ktx-android lifecycle-viewmodel-android \
  lifecycle-runtime-android savedstate startup-runtime profileinstaller core-runtime core annotation-experimental; do
  S="$S -S $t/res/$n/res"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S \
  --extra-packages com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.drawerlayout:androidx.fragment:androidx.recyclerview:androidx.transition:androidx.viewpager2:androidx.lifecycle.viewmodel:androidx.lifecycle.runtime:androidx.savedstate:androidx.startup:androidx.core \
  -J $t/generated-sources/aapt -F $t/resources.ap_
# The committed R.java is the app's R.
rm -f $t/generated-sources/aapt/com/bravorix/youtubenomad/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.bravorix.youtubenomad
P
