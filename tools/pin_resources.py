#!/usr/bin/env python3
"""Build step: copies src/main/res to target/res and pins every resource that it defines to the id
that the project's R.java gives it (values/public.xml), declaring every R.id (values/ids_pinned.xml),
so that aapt's table agrees with the R.java that is compiled."""
import os, re, shutil

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RJAVA = os.path.join(ROOT, "src/main/java/com/welretra/taojibijiashenqi/R.java")
SRC = os.path.join(ROOT, "src/main/res")
OUT = os.environ.get("RES_OUT") or os.path.join(ROOT, "target/res")

ids, cls = {}, None
for line in open(RJAVA, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        cls = m.group(1)
        continue
    m = re.match(r"\s*public static final int ([^\s=]+)=(0x[0-9a-f]+);", line)
    if m and cls != "styleable":
        ids.setdefault(cls, {})[m.group(1)] = m.group(2)

defined = {}
def define(kind, name):
    defined.setdefault(kind, {})[name.replace(".", "_")] = name

for folder in sorted(os.listdir(SRC)):
    kind = folder.split("-")[0]
    for f in sorted(os.listdir(os.path.join(SRC, folder))):
        path = os.path.join(SRC, folder, f)
        if kind != "values":
            define(kind, f.split(".")[0])
            continue
        text = open(path, encoding="utf-8").read()
        for tag, name in re.findall(r'<(string|color|dimen|style|string-array|integer-array|array|attr|declare-styleable)\s[^>]*?name="([^"]+)"', text):
            if tag == "declare-styleable":
                continue
            define({"string-array": "array", "integer-array": "array"}.get(tag, tag), name)
        for kind2, name in re.findall(r'<item\s[^>]*?type="(\w+)"[^>]*?name="([^"]+)"', text) + \
                [(k, n) for n, k in re.findall(r'<item\s[^>]*?name="([^"]+)"[^>]*?type="(\w+)"', text)]:
            define(kind2, name)

if os.path.exists(OUT):
    shutil.rmtree(OUT)
shutil.copytree(SRC, OUT)
os.makedirs(os.path.join(OUT, "values"), exist_ok=True)
with open(os.path.join(OUT, "values/ids_pinned.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for name in sorted(ids.get("id", {})):
        f.write('  <item type="id" name="%s"/>\n' % name)
    f.write("</resources>\n")
with open(os.path.join(OUT, "values/public.xml"), "w", encoding="utf-8") as f:
    f.write("<resources>\n")
    for kind, names in sorted(ids.items()):
        for name, value in sorted(names.items()):
            if kind == "id" or name in defined.get(kind, {}):
                f.write('  <public type="%s" name="%s" id="%s"/>\n' % (kind, defined.get(kind, {}).get(name, name), value))
    f.write("</resources>\n")
