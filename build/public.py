#!/usr/bin/env python3
"""Writes res/values/public.xml into the folder given: it pins every resource that the res folders
given define to the number that the first commit's R.java gives it, so aapt's table matches R."""
import os, re, sys

R_JAVA = 'src/main/java/de/valdario/viewneo/player/R.java'
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
              'style': 'style', 'attr': 'attr', 'array': 'array', 'string-array': 'array',
              'integer-array': 'array', 'plurals': 'plurals', 'drawable': 'drawable', 'fraction': 'fraction'}


def r_numbers():
    numbers, kind = {}, None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
        if m and kind != 'styleable':
            numbers[(kind, m.group(1))] = int(m.group(2))
    return numbers


def defined(res_dirs):
    found = set()
    for res in res_dirs:
        for folder in os.listdir(res):
            kind = folder.split('-')[0]
            for name in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, name)
                text = open(path, encoding='utf-8', errors='replace').read() if name.endswith('.xml') else ''
                found.update(('id', i) for i in re.findall(r'@\+id/(\w+)', text))
                if kind != 'values':
                    found.add((kind, name.split('.')[0]))
                    continue
                for tag, attrs in re.findall(r'<([\w-]+)\s([^>]*?)/?>', text):
                    m = re.search(r'\bname="([^"]+)"', attrs)
                    if not m:
                        continue
                    typed = re.search(r'\btype="(\w+)"', attrs)
                    if tag == 'item' and typed:
                        found.add((typed.group(1), m.group(1)))
                    elif tag == 'attr' and ('format=' in attrs or not m.group(1).startswith('android:')):
                        found.add(('attr', m.group(1)))
                    elif tag in VALUE_TAGS:
                        found.add((VALUE_TAGS[tag], m.group(1)))
    return {(k, n.replace('.', '_')): n for k, n in found}


def main():
    out, res_dirs = sys.argv[1], sys.argv[2:]
    numbers, names = r_numbers(), defined(res_dirs)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for (kind, name), number in sorted(numbers.items(), key=lambda item: item[1]):
        if (kind, name) in names:
            lines.append(f'    <public type="{kind}" name="{names[(kind, name)]}" id="0x{number:08x}" />')
            if kind == 'id':  # aapt only pins ids that values define; @+id in layouts is not enough
                lines.append(f'    <item type="id" name="{name}" />')
    lines.append('</resources>')
    os.makedirs(os.path.join(out, 'values'), exist_ok=True)
    with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')


if __name__ == '__main__':
    main()
