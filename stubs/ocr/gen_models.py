#!/usr/bin/env python3
# Builds the two small OCR models the stub server hands out as ONNX protobuf, written by hand
# (no onnx package needed), and pins them in the app's manifest template. They stand in for the
# real text detector and recognizer, which are not available, and read one simple thing for real:
# white strokes on a dark picture, a vertical bar as "1" and a horizontal bar as "一".
#
#   det.onnx  x [1,3,h,w] -> y [1,1,h,w]: the brightness (mean of the channels, -1..1), spread over
#             a 9x9 neighbourhood (MaxPool), so the strokes of one subtitle line join into one text
#             region, as OcrEngine reads the map (cells >= 0.3 are text).
#   rec.onnx  x [1,3,48,w] -> y [1,w,57]: per column, how many of its 48 rows are white (a sigmoid
#             around brightness 0.5, so the mid-grey padding OcrEngine adds counts as nothing), then
#             class scores over characters.txt (softmax; class 0 the blank): no white rows -> blank,
#             a few (a horizontal stroke, up to THICK rows) -> "一", more (a vertical stroke) -> "1".
#             Every other class stays far below.
#
# Prints the base64 of both models (Downloads.DET_ONNX / REC_ONNX) and rewrites the det.onnx and
# rec.onnx entries of src/main/subtitle-components.json.in, the template the build fills in (size, sha256, and downloadSize/
# downloadSha256 of the gzip the stub serves: java.util.zip.GZIPOutputStream defaults, which is
# zlib level 6 with a 10-byte header of mtime 0 and OS 255, as JDK 16 and later write it).
# Run from anywhere: python3 stubs/ocr/gen_models.py
import base64, hashlib, json, os, re, struct, zlib

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), "..", ".."))
MANIFEST = os.path.join(ROOT, "src/main/subtitle-components.json.in")
CLASSES = 57            # blank + the 55 lines of characters.txt + the space OcrEngine appends
ONE, YI = 2, 12         # "1" is line 2 of characters.txt, "一" line 12
THICK = 9.0             # white rows in a column above which a stroke is vertical
SLOPE = 4.0             # sharpness of the class scores per white row


def varint(n):
    out = b""
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out += bytes([b | 0x80])
        else:
            return out + bytes([b])


def field(num, wire, payload):
    return varint(num << 3 | wire) + payload


def vint(num, n):
    return field(num, 0, varint(n & 0xFFFFFFFFFFFFFFFF))


def ld(num, data):
    if isinstance(data, str):
        data = data.encode()
    return field(num, 2, varint(len(data)) + data)


def attr_ints(name, values):
    return ld(1, name) + b"".join(vint(8, v) for v in values) + vint(20, 7)


def attr_int(name, value):
    return ld(1, name) + vint(3, value) + vint(20, 2)


def node(op, inputs, outputs, name, attrs=()):
    return (b"".join(ld(1, i) for i in inputs) + b"".join(ld(2, o) for o in outputs) + ld(3, name)
            + ld(4, op) + b"".join(ld(5, a) for a in attrs))


def tensor(name, dims, values):
    return b"".join(vint(1, d) for d in dims) + vint(2, 1) + ld(8, name) + ld(9, struct.pack("<%df" % len(values), *values))


def value_info(name, dims):
    shape = b"".join(ld(1, vint(1, d) if isinstance(d, int) else ld(2, d)) for d in dims)
    return ld(1, name) + ld(2, ld(1, vint(1, 1) + ld(2, shape)))


def model(graph_name, nodes, inits, inp, out):
    graph = (b"".join(ld(1, n) for n in nodes) + ld(2, graph_name) + b"".join(ld(5, t) for t in inits)
             + ld(11, value_info(*inp)) + ld(12, value_info(*out)))
    return vint(1, 6) + ld(2, "jalnevia-ocr-standin") + ld(7, graph) + ld(8, ld(1, "") + vint(2, 11))


def det():
    nodes = [
        node("ReduceMean", ["x"], ["b"], "brightness", [attr_ints("axes", [1]), attr_int("keepdims", 1)]),
        node("MaxPool", ["b"], ["y"], "spread", [attr_ints("kernel_shape", [9, 9]), attr_ints("pads", [4, 4, 4, 4])]),
    ]
    return model("det", nodes, [], ("x", [1, 3, "h", "w"]), ("y", [1, 1, "h", "w"]))


def rec():
    # score(class) = rows * slope + bias: blank 0, "一" SLOPE * (rows - 1.5), "1" SLOPE * (2 rows - 1.5 - THICK),
    # so "一" wins from 1.5 white rows and "1" from THICK; the rest -100.
    slope = [0.0] * CLASSES
    bias = [-100.0] * CLASSES
    bias[0] = 0.0
    slope[YI], bias[YI] = SLOPE, -1.5 * SLOPE
    slope[ONE], bias[ONE] = 2 * SLOPE, -(1.5 + THICK) * SLOPE
    nodes = [
        node("ReduceMean", ["x"], ["g"], "gray", [attr_ints("axes", [1]), attr_int("keepdims", 0)]),
        node("Sub", ["g", "half"], ["c"], "centre"),
        node("Mul", ["c", "sharp"], ["s"], "sharpen"),
        node("Sigmoid", ["s"], ["white"], "white"),
        node("ReduceSum", ["white"], ["rows"], "rows", [attr_ints("axes", [1]), attr_int("keepdims", 0)]),
        node("Unsqueeze", ["rows"], ["r"], "frames", [attr_ints("axes", [2])]),
        node("MatMul", ["r", "slope"], ["m"], "weigh"),
        node("Add", ["m", "bias"], ["logits"], "offset"),
        node("Softmax", ["logits"], ["y"], "classes", [attr_int("axis", 2)]),
    ]
    inits = [tensor("half", [], [0.5]), tensor("sharp", [], [20.0]),
             tensor("slope", [1, CLASSES], slope), tensor("bias", [CLASSES], bias)]
    return model("rec", nodes, inits, ("x", [1, 3, 48, "w"]), ("y", [1, "w", CLASSES]))


def java_gzip(data):
    c = zlib.compressobj(6, zlib.DEFLATED, -15)
    body = c.compress(data) + c.flush()
    return b"\x1f\x8b\x08\x00\x00\x00\x00\x00\x00\xff" + body + struct.pack("<II", zlib.crc32(data), len(data))


def pin(entry, data):
    packed = java_gzip(data)
    entry["size"] = len(data)
    entry["sha256"] = hashlib.sha256(data).hexdigest()
    entry["downloadSize"] = len(packed)
    entry["downloadSha256"] = hashlib.sha256(packed).hexdigest()


def main():
    models = {"det.onnx": det(), "rec.onnx": rec()}
    with open(MANIFEST, encoding="utf-8") as f:
        text = f.read()
    for name, data in models.items():
        print("%s %s" % ("DET_ONNX" if name == "det.onnx" else "REC_ONNX", base64.b64encode(data).decode()))
        # Only the four numbers of this entry change; the build's @TOKENS@ elsewhere stay as they are.
        start = text.index('"name": "%s"' % name)
        end = text.index("}", start)
        entry = {}
        pin(entry, data)
        block = text[start:end]
        for key in ("size", "sha256", "downloadSize", "downloadSha256"):
            value = json.dumps(entry[key])
            block = re.sub(r'("%s": )[^,\n]+' % key, lambda m: m.group(1) + value, block)
        text = text[:start] + block + text[end:]
    with open(MANIFEST, "w", encoding="utf-8") as f:
        f.write(text)


if __name__ == "__main__":
    main()
