#!/bin/bash
# Puts the classes of androidx AARs on Maven's class paths (target/classes, target/test-classes)
# and builds R classes + target/resources.ap_ with Debian's aapt (apt-get install aapt android-framework-res).
# Run by Maven (exec-maven-plugin, generate-sources) as: bash android.sh <local repository>
set -e
# The storage engine's stand-in (stubs/ohd_storage), which JNA loads from target/native
mkdir -p target/native
gcc -std=gnu11 -O2 -shared -fPIC -o target/native/libohd_storage_bindings.so stubs/ohd_storage/ohd_storage.c -lsqlcipher -lcjson -lcrypto
# The storage server and sign-in stand-in (stubs/storage_server), which tests start on 127.0.0.1
gcc -std=gnu11 -O2 -o target/native/ohd_storage_server stubs/storage_server/storage_server.c -lsqlcipher -lcjson -lcrypto
T=target A=target/aar
FW=/usr/share/android-framework-res/framework-res.apk
AARS="compile androidx.activity 1.9.3 activity activity-compose
compile androidx.annotation 1.4.1 annotation-experimental
compile androidx.arch.core 2.2.0 core-runtime
compile androidx.autofill 1.0.0 autofill
compile androidx.compose.animation 1.7.6 animation-android animation-core-android
compile androidx.compose.foundation 1.7.6 foundation-android foundation-layout-android
compile androidx.compose.material 1.7.6 material-icons-core-android material-icons-extended-android material-ripple-android
compile androidx.compose.material3 1.3.1 material3-android
compile androidx.compose.runtime 1.7.6 runtime-android runtime-saveable-android
compile androidx.compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-tooling-preview-android
compile androidx.core 1.13.1 core core-ktx
compile androidx.customview 1.0.0 customview-poolingcontainer
compile androidx.emoji2 1.3.0 emoji2
compile androidx.graphics 1.0.1 graphics-path
compile androidx.health.connect 1.1.0 connect-client
compile androidx.interpolator 1.0.0 interpolator
compile androidx.lifecycle 2.8.7 lifecycle-livedata lifecycle-livedata-core lifecycle-process lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-service lifecycle-viewmodel-android lifecycle-viewmodel-compose-android lifecycle-viewmodel-savedstate
compile androidx.navigation 2.8.5 navigation-common navigation-compose navigation-runtime
compile androidx.profileinstaller 1.3.1 profileinstaller
compile androidx.room 2.5.0 room-ktx room-runtime
compile androidx.savedstate 1.2.1 savedstate savedstate-ktx
compile androidx.sqlite 2.3.0 sqlite sqlite-framework
compile androidx.startup 1.1.1 startup-runtime
compile androidx.tracing 1.1.0 tracing
compile androidx.versionedparcelable 1.1.1 versionedparcelable
compile androidx.work 2.9.1 work-runtime
test androidx.compose.ui 1.7.6 ui-test-android ui-test-junit4-android
test androidx.test 1.5.0 core
test androidx.test 1.8.0 monitor
test androidx.test.espresso 3.5.0 espresso-core
test androidx.test.espresso 3.7.0 espresso-idling-resource
test androidx.test.ext 1.1.5 junit
test androidx.work 2.9.1 work-testing"
if [ ! -f $A/done ]; then
  mkdir -p $A
  echo "$AARS" | while read s g v as; do for a in $as; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><scope>$s</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; done | { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'; cat; echo '</dependencies></project>'; } > $A/pom.xml
  mvn -q -B ${1:+-Dmaven.repo.local=$1} -f $A/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=. -Dmdep.useSubDirectoryPerScope=true -Dmdep.prependGroupId=true
  for f in $A/*/*.aar; do
    d=${f%.aar}; o=$T/classes; [ ${f#$A/test} != $f ] && o=$T/test-classes
    unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o; done
  done
  # aapt (v1) knows neither aapt2's <id name="x"/> nor android:lStar (API 31; Debian's framework-res is API 29)
  find $A -path '*/res/values*' -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\) */>|<item name=\1 type="id"/>|' -e '/<attr name="android:lStar"\/>/d' {} +
  touch $A/done
fi
[ -f src/main/AndroidManifest.xml ] || exit 0
S= P=
for d in $A/*/*/; do
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
rm -rf $T/gen && mkdir -p $T/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S -I $FW -J $T/gen --extra-packages ${P#:} -F $T/resources.ap_
# R.java of the app is checked in with its ids (pinned by res/values/public.xml); only the libraries' R classes are built here
rm -f $T/gen/com/velnomex/connect/R.java
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
