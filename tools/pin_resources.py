#!/usr/bin/env python3
"""Writes res/values/public.xml (and res/values/ids.xml) so that every resource that exists in res/
keeps the id that the hand-written R.java gives it. Run from the project's root after adding resources."""
import glob, os, re, sys

R_JAVA = "src/main/java/net/norsano/android/launchx/free/R.java"
VALUE_TAGS = {"string": "string", "bool": "bool", "color": "color", "dimen": "dimen", "integer": "integer",
              "style": "style", "string-array": "array", "integer-array": "array", "array": "array"}

def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+)=(0x[0-9a-fA-F]+);", line)
        if m and kind:
            ids[(kind, m.group(1))] = m.group(2)
    return ids

def present():
    found, layout_ids = set(), set()
    for path in glob.glob("res/*/*"):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        name = os.path.basename(path).split(".")[0]
        text = open(path, encoding="utf-8").read() if path.endswith(".xml") else ""
        if folder == "values":
            if os.path.basename(path) in ("public.xml", "ids.xml"):
                continue
            for tag, n in re.findall(r'<(string-array|integer-array|\w+)\s+name="([^"]+)"', text):
                if tag in VALUE_TAGS:
                    found.add((VALUE_TAGS[tag], n))
                elif tag == "item":
                    t = re.search(r'<item\s+name="%s"\s+type="(\w+)"|<item\s+type="(\w+)"\s+name="%s"' % (re.escape(n), re.escape(n)), text)
                    if t:
                        found.add((t.group(1) or t.group(2), n))
        else:
            found.add((folder, name))
        layout_ids.update(re.findall(r'"@\+id/(\w+)"', text))
    return found, layout_ids

def main():
    ids = r_ids()
    found, layout_ids = present()
    pinned = {("id", n) for n in layout_ids if ("id", n) in ids}
    lines, missing = [], []
    for kind, name in sorted(found | pinned):
        rid = ids.get((kind, name.replace(".", "_")))
        if rid is None:
            missing.append("%s/%s" % (kind, name))
            continue
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, rid))
    with open("res/values/public.xml", "w") as f:
        f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by tools/pin_resources.py: ids as in R.java -->\n<resources>\n%s\n</resources>\n" % "\n".join(lines))
    with open("res/values/ids.xml", "w") as f:
        f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n%s\n</resources>\n" % "\n".join(
            '    <item type="id" name="%s"/>' % n for k, n in sorted(pinned)))
    for m in missing:
        print("not in R.java: " + m, file=sys.stderr)

if __name__ == "__main__":
    main()
