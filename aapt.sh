# Makes R and target/res.apk from src/main/res and the AARs' res with Debian's aapt2, and puts the AARs' classes on the class path.
set -e
T=target C=target/classes P=
mkdir -p $T/flat $T/gen $C
for a in $T/aar/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d $C
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $T/flat/${d##*/}.zip; fi
  if [ -s $d/R.txt ]; then P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml); fi
done
aapt2 compile --dir src/main/res -o $T/app.zip
aapt2 link -o $T/res.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay $T/flat/*.zip -R $T/app.zip \
  --java $T/gen --extra-packages ${P#:}
javac -nowarn -d $C $(find $T/gen -name R.java)
