#!/usr/bin/env python3
# Builds the plainest working broadcast catalogue for the stub server, and pins it where the
# app checks it. The real catalogue (8.7 MB, which RadioCatalog.regions pinned region by region) is
# not available, so each region's slice here is a JSON array of one or two made-up stations in exactly
# the shape RadioCatalog.loadStations reads ({"name", "urls"}), whose addresses the stub serves for
# real (Downloads: /radio/stream/R-N.mp3 a short MP3, /radio/list/R-N.m3u a playlist naming it).
#
# Writes (run from anywhere: python3 stubs/radio/gen_radio.py):
#   stubs/radio/radio-catalog.bin.gz   the "radio" component the stub serves (gzip of the blob)
#   src/main/assets/radio-search.hzg   the search index (gzip of {"schema":1,"catalogSha256","entries"})
#   src/main/assets/optional-assets.json  the "radio" entry (size, sha256, download*) and
#                                      radioIndexSize/radioIndexSha256 (of the inflated index)
#   RadioCatalog.java                  each region line's offset, size, count and sha256 (names kept)
#                                      and the worked example in the comment above the table
import gzip, hashlib, json, os, re

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), "..", ".."))
CATALOG = os.path.join(ROOT, "src/main/java/com/jalnevia/app/RadioCatalog.java")
ASSETS = os.path.join(ROOT, "src/main/assets")
HOST = "https://radio.stream-host.example/radio/"
LINE = re.compile(r'new CatalogRegion\("([^"]+)", \d+L, \d+, \d+, "[0-9a-f]{64}"\)')


def sha(data):
    return hashlib.sha256(data).hexdigest()


def gz(data):
    # mtime 0 so the same content always gives the same bytes.
    return gzip.compress(data, compresslevel=9, mtime=0)


def stations(index, name):
    """One station for a Radio Browser country, whose only address is an m3u playlist; two for
    the Chinese lists (the second one's first address is an m3u playlist, its second the plain
    stream)."""
    stream = lambda n: HOST + "stream/%d-%d.mp3" % (index, n)
    if name.startswith("Radio Browser · "):
        return [{"name": name[len("Radio Browser · "):] + " Radio", "urls": [HOST + "list/%d-1.m3u" % index]}]
    return [{"name": name + "新闻广播", "urls": [stream(1)]},
            {"name": name + "音乐广播", "urls": [HOST + "list/%d-2.m3u" % index, stream(2)]}]


def main():
    source = open(CATALOG, encoding="utf-8").read()
    names = LINE.findall(source)
    blob, table, entries = b"", [], []
    for i, name in enumerate(names):
        items = stations(i, name)
        data = json.dumps(items, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
        table.append((name, len(blob), len(data), len(items), sha(data)))
        entries += [[i, j, s["name"]] for j, s in enumerate(items)]
        blob += data
    catalog_sha = sha(blob)
    index = json.dumps({"schema": 1, "catalogSha256": catalog_sha, "entries": entries},
                       ensure_ascii=False, separators=(",", ":")).encode("utf-8")

    download = gz(blob)
    with open(os.path.join(os.path.dirname(__file__), "radio-catalog.bin.gz"), "wb") as f:
        f.write(download)
    with open(os.path.join(ASSETS, "radio-search.hzg"), "wb") as f:
        f.write(gz(index))

    path = os.path.join(ASSETS, "optional-assets.json")
    manifest = json.load(open(path, encoding="utf-8"))
    manifest["radioIndexSize"] = len(index)
    manifest["radioIndexSha256"] = sha(index)
    for entry in manifest["files"]:
        if entry["id"] == "radio":
            entry["size"] = len(blob)
            entry["sha256"] = catalog_sha
            entry["download"] = "component-radio-%s.gz" % sha(download)
            entry["downloadSize"] = len(download)
            entry["downloadSha256"] = sha(download)
    with open(path, "w", encoding="utf-8") as f:
        f.write(json.dumps(manifest, indent=2, ensure_ascii=False) + "\n")

    rows = iter(table)
    def line(match):
        name, offset, size, count, digest = next(rows)
        assert name == match.group(1)
        return 'new CatalogRegion("%s", %dL, %d, %d, "%s")' % (name, offset, size, count, digest)
    source = LINE.sub(line, source)
    a, b, last = table[0], table[1], table[-1]
    source = re.sub(r"0 \+ \d+ = \d+ and \d+ \+ \d+ = \d+, and the last slice\n     \* ends at \d+ \+ \d+ = \d+\.",
                    "0 + %d = %d and %d + %d = %d, and the last slice\n     * ends at %d + %d = %d."
                    % (a[2], a[2], b[1], b[2], b[1] + b[2], last[1], last[2], len(blob)), source)
    with open(CATALOG, "w", encoding="utf-8") as f:
        f.write(source)
    print("regions %d, stations %d, blob %d bytes (sha256 %s), download %d bytes, index %d bytes"
          % (len(table), len(entries), len(blob), catalog_sha, len(download), len(index)))


if __name__ == "__main__":
    main()
