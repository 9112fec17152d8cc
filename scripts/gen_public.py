#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml and public.xml from the committed R.java.

ids.xml declares each R.id that the Java code or a resource file names; public.xml
pins every resource defined under src/main/res to its value in R.java, so that the
.ap_ that aapt packages matches the R the code is compiled with."""
import os, re, glob

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main")
res = os.path.join(root, "res")
rjava = open(os.path.join(root, "java/net/pelmera/usearch/R.java")).read()
ids = {}
for block in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", rjava, re.S):
    for name, value in re.findall(r"public static final int (\w+) = (\d+);", block.group(2)):
        ids[(block.group(1), name)] = int(value)

java = "".join(open(p).read() for p in glob.glob(os.path.join(root, "java/**/*.java"), recursive=True)
               if not p.endswith("/R.java"))
xml_files = [p for p in glob.glob(os.path.join(res, "**/*.xml"), recursive=True)
             if os.path.basename(p) not in ("public.xml", "ids.xml")]
xml = "".join(open(p).read() for p in xml_files)
used_ids = set(re.findall(r"R\.id\.(\w+)", java)) | set(re.findall(r"@\+?id/(\w+)", xml))
used_ids = sorted(i for i in used_ids if ("id", i) in ids)
with open(os.path.join(res, "values/ids.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('    <item type="id" name="%s"/>\n' % i for i in used_ids)
    f.write("</resources>\n")

defined = {("id", i) for i in used_ids}
real_names = {}
for p in xml_files + [p for p in glob.glob(os.path.join(res, "*/*")) if not p.endswith(".xml")]:
    folder = os.path.basename(os.path.dirname(p)).split("-")[0]
    if folder != "values":
        defined.add((folder, os.path.basename(p).split(".")[0]))
        continue
    for tag, name in re.findall(r'<(string-array|integer-array|array|declare-styleable|attr|\w+)\s+name="([^"]+)"', open(p).read()):
        kind = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
        if kind == "item":
            continue
        real_names[(kind, name.replace(".", "_"))] = name
        defined.add((kind, name.replace(".", "_")))
with open(os.path.join(res, "values/public.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(defined, key=lambda k: ids.get(k, 0)):
        if (kind, name) in ids:
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n'
                    % (kind, real_names.get((kind, name), name), ids[(kind, name)]))
    f.write("</resources>\n")
