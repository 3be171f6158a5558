#!/usr/bin/env python3
"""Writes res/values/public.xml and res/values/ids.xml: every resource that res/ defines is pinned
to its number in the committed com.pelsanix.istorie.R, and every id that a layout names is
declared (aapt needs that before it can pin it)."""
import os, re, sys

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, "res")
r_java = open(os.path.join(top, "src/main/java/com/pelsanix/istorie/R.java")).read()

numbers = {}
for block in re.finditer(r"class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+)\s*=\s*(0x[0-9a-f]+);", block.group(2)):
        numbers[(block.group(1), name)] = value

defined, ids = set(), set()
for folder in sorted(os.listdir(res)):
    kind = folder.split("-")[0]
    for file in sorted(os.listdir(os.path.join(res, folder))):
        if file in ("public.xml", "ids.xml"):
            continue
        text = open(os.path.join(res, folder, file), errors="replace").read() if file.endswith(".xml") else ""
        if kind == "values":
            for tag, name in re.findall(r"<(string|color|dimen|style|bool|integer|string-array|array|attr)\s+name=\"([\w.]+)\"", text):
                defined.add(({"string-array": "array"}.get(tag, tag), name))
        else:
            defined.add((kind, file.split(".")[0]))
        ids.update(re.findall(r"@\+?id/(\w+)", text))

defined |= {("id", name) for name in ids}
with open(os.path.join(res, "values/ids.xml"), "w") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for name in sorted(ids):
        out.write(f"    <item type=\"id\" name=\"{name}\"/>\n")
    out.write("</resources>\n")
with open(os.path.join(res, "values/public.xml"), "w") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for kind, name in sorted(defined):
        if (kind, name.replace(".", "_")) in numbers:
            out.write(f"    <public type=\"{kind}\" name=\"{name}\" id=\"{numbers[(kind, name.replace('.', '_'))]}\"/>\n")
        else:
            print(f"not in R: {kind}/{name}", file=sys.stderr)
    out.write("</resources>\n")
