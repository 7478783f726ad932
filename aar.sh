#!/bin/sh
# Maven puts no AAR on a class path: unpack each AAR's classes into target/classes
# and compile the app's resources together with every AAR's resources with aapt,
# generating R for the app and (--extra-packages) for each library package.
set -e
T=target; res=; pkgs=it.gmariotti.cardslib.library
for a in $T/aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d $d/res ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
mkdir -p $T/r
# stubs/res holds the resources of the stand-ins in stubs/java (R in their own packages)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/r --extra-packages "$pkgs" -F $T/app.ap_
# an empty stand-in for the app's native library, so System.loadLibrary("rdpdf") succeeds on the JVM
gcc -shared -o $T/librdpdf.so -x c /dev/null
# the stand-in server's own certificate for the app's https host names; the test JVM trusts it (pom argLine)
[ -f $T/stub-ssl.jks ] || keytool -genkeypair -keystore $T/stub-ssl.jks -storepass changeit -keypass changeit \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,dns:activation.example,dns:dr.example,ip:127.0.0.1 >/dev/null 2>&1
