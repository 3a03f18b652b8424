#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that res/ defines to the id that
the first commit's R pieces (com/selritia/jxhd/ykt/R*.java) give it. Run after adding resources."""
import glob, os, re

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
res = os.path.join(root, 'src/main/res')
ids = {}
for piece in glob.glob(os.path.join(root, 'src/main/java/com/selritia/jxhd/ykt/R*.java')):
    kind = None
    for line in open(piece, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m:
            ids[(kind, m.group(1))] = m.group(2)

defined, new_ids = set(), set()
for path in glob.glob(os.path.join(res, '*/*')):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path).split('.')[0]
    text = open(path, encoding='utf-8', errors='replace').read() if path.endswith('.xml') else ''
    if folder == 'values':
        if path.endswith('public.xml'):
            continue
        for tag, n in re.findall(r'<(string|color|dimen|integer|bool|style|attr|string-array|integer-array|array)\s+name="([^"]+)"', text):
            defined.add(({'string-array': 'array', 'integer-array': 'array'}.get(tag, tag), n))
        for t, n in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
            defined.add((t, n))
    else:
        defined.add((folder, name))
    for n in re.findall(r'@\+id/(\w+)', text):
        defined.add(('id', n))
        new_ids.add(n)

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Made by .ci/public-ids.py: ids of the first commit\'s R. -->', '<resources>']
lines += ['    <item type="id" name="%s"/>' % n for n in sorted(new_ids) if ('id', n) in ids]
lines += ['    <public type="%s" name="%s" id="%s"/>' % (t, n, ids[(t, n)]) for t, n in sorted(defined) if (t, n) in ids]
lines.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
