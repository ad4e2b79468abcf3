#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied into <target>/aar and links the app's resources with
# theirs through Debian's aapt: R.java for every package into generated-sources/r, and the resource
# apk (with the assets) that Robolectric reads.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
main=$base/src/main

unpack() { # unpack <aar dir> <classes dir> <res list file>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar-x/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'module-info.class' 'META-INF/versions/*' 2>/dev/null
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 does not accept <id name="x"/> in values files.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
            echo "$dir" >> "$3"
        fi
    done
}

: > "$target/aar-res.txt"
unpack "$target/aar/main" "$target/classes" "$target/aar-res.txt"
unpack "$target/aar/test" "$target/test-classes" /dev/null

# androidx.core uses android:attr/lStar (API 31), which Debian's framework-res lacks: a tiny
# apk of package "android" declares it at its platform id.
lstar=$target/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"

args=(-S "$main/res")
extra=()
while read -r dir; do
    args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        extra+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done < "$target/aar-res.txt"
[ -d "$main/assets" ] && args+=(-A "$main/assets")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -I "$framework" -I "$lstar/lstar.apk" \
    "${args[@]}" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.apk" 2>&1 | { grep -v "^ResourceType W" || true; }
