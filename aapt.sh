#!/bin/bash
# Builds the resource table with Debian's aapt: app res + library res from the unpacked AARs.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/lib-res $T/public/values $T/generated-sources/r
S=(); P=()
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n
  rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d $d/res ]; then
    rm -rf $T/lib-res/$n; cp -r $d/res $T/lib-res/$n
    # aapt v1 reads the older resource syntax: <item type="id">, "@+id/" for forward ids, no format on android: attrs
    find $T/lib-res/$n -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#"@id/#"@+id/#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    S+=(-S $T/lib-res/$n)
    P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
# The ids written in R.java keep their values; aapt v1 wants view ids declared before it reads layouts.
awk '/public static final class/ {t=$5}
/public static int / {n=$4; v=$6; sub(/;/,"",v); if (t=="style" || n ~ /^com_google/) gsub(/_/,".",n)
  sub(/mapping\.file\.id/,"mapping_file_id",n); if (t=="id") printf "  <item type=\"id\" name=\"%s\"/>\n", n; printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v}' \
  src/main/java/com/hrms/payroll/mobile/R.java | { echo '<resources>'; cat; echo '</resources>'; } > $T/public/values/public.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/public "${S[@]}" \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $(IFS=:; echo "${P[*]}")
rm -f $T/generated-sources/r/com/hrms/payroll/mobile/R.java $T/generated-sources/r/androidx/fragment/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.hrms.payroll.mobile
P
