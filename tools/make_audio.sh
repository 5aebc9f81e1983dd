#!/bin/sh
# Makes the bundled audio named by the catalog: audio/ru/main/ (male voice) and
# audio/ru/female/ (female variants, same names). Needs espeak-ng, sox and vorbis-tools.
# e_goodbye_01.ogg gets no female variant, so the app's fallback to the main file is used.
set -e
cd "$(dirname "$0")/../src/main/assets"
mkdir -p audio/ru/main audio/ru/female
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
python3 -c '
import json
for item in json.load(open("content/daily_v1.json"))["items"]:
    for asset, text in ((item.get("audioAsset"), item["ruText"]), (item.get("exampleAudioAsset"), item.get("exampleRu"))):
        if asset: print(asset.rsplit("/", 1)[1] + "\t" + text)
' | while IFS="$(printf '\t')" read -r name text; do
    for voice in main:ru+m3 female:ru+f3; do
        dir=${voice%%:*}
        [ "$dir/$name" = "female/e_goodbye_01.ogg" ] && continue
        espeak-ng -v "${voice#*:}" -s 150 -w "$tmp/a.wav" "$text"
        sox -D "$tmp/a.wav" -r 16000 -c 1 "$tmp/b.wav"
        oggenc -Q -q 0 --serial 1 -o "audio/ru/$dir/$name" "$tmp/b.wav"
    done
done
