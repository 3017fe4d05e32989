#!/usr/bin/env python3
"""The resource step: builds target/resources.apk with aapt, giving every resource the id that the
given R.java fixes, and fails when aapt's own R differs from the given R.java or holds a resource it lacks.

Usage: resources.py FRAMEWORK_RES_APK [EXTRA_RES_DIR ...]
Pass 1 finds the resources that exist; public.xml for exactly those is written from R.java; pass 2
builds the apk with it. aapt's R.java goes to a throw-away folder and is only compared, never compiled.
"""
import os, re, subprocess, sys

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target', 'res')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
given_r = os.path.join(base, 'src', 'main', 'java', 'com', 'pelrotia', 'vantop', 'R.java')
framework = sys.argv[1]
res_dirs = [os.path.join(base, 'src', 'main', 'res')] + [d for d in sys.argv[2:] if os.path.isdir(d)]
assets = os.path.join(base, 'src', 'main', 'assets')


def parse_r(path):
    """{(type, name): int or tuple of ints} of an R.java."""
    text = re.sub(r'/\*.*?\*/|//[^\n]*', '', open(path, encoding='utf-8').read(), flags=re.S)
    out, kind = {}, None
    for m in re.finditer(r'class\s+(\w+)\s*\{|int\s+(\w+)\s*=\s*(\w+)\s*;|int\[\]\s+(\w+)\s*=\s*\{([^}]*)\}', text):
        if m.group(1):
            kind = m.group(1)
        elif m.group(2):
            out[(kind, m.group(2))] = int(m.group(3), 0)
        else:
            out[(kind, m.group(4))] = tuple(int(v, 0) for v in m.group(5).replace(',', ' ').split())
    return out


def aapt(apk, extra_res=(), r_dir=None):
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', manifest, '-I', framework, '-F', apk]
    for d in list(extra_res) + res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if r_dir:
        os.makedirs(r_dir, exist_ok=True)
        cmd += ['-J', r_dir]
    subprocess.run(cmd, check=True)


def fail(msg, items):
    sys.exit('resources: %s:\n  %s' % (msg, '\n  '.join(sorted(items))))


os.makedirs(target, exist_ok=True)
given = parse_r(given_r)

# Pass 1: which resources exist.
pass1 = os.path.join(target, 'pass1.apk')
aapt(pass1)
dump = subprocess.run(['aapt', 'dump', 'resources', pass1], check=True, capture_output=True, text=True).stdout
existing = sorted(set(re.findall(r'spec resource 0x\w+ [\w.]+:(\w+)/([\w.]+):', dump)))
lacking = ['%s/%s' % (t, n) for t, n in existing if (t, n.replace('.', '_')) not in given]
if lacking:
    fail('resources that the given R.java lacks', lacking)

# public.xml: each existing resource keeps the id of the given R.java.
public_dir = os.path.join(target, 'public')
os.makedirs(os.path.join(public_dir, 'values'), exist_ok=True)
with open(os.path.join(public_dir, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n in existing:
        if t == 'id':
            f.write('    <item type="id" name="%s"/>\n' % n)
        f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, given[(t, n.replace('.', '_'))]))
    f.write('</resources>\n')

# Pass 2: the apk, and aapt's own R to compare with the given one.
r_dir = os.path.join(target, 'aapt-r')
aapt(os.path.join(base, 'target', 'resources.apk'), [public_dir], r_dir)
built_r = os.path.join(r_dir, 'com', 'pelrotia', 'vantop', 'R.java')
built = parse_r(built_r if os.path.exists(built_r) else os.path.join(r_dir, 'R.java'))
lacking = ['%s.%s' % k for k in built if k not in given]
if lacking:
    fail('aapt made entries that the given R.java lacks', lacking)
differ = ['%s.%s: aapt %s, R.java %s' % (k + (built[k], given[k])) for k in built if built[k] != given[k]]
if differ:
    fail('aapt gave other values than the given R.java', differ)

# Robolectric reads this from the test class path.
config = os.path.join(base, 'target', 'test-config', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pelrotia.vantop\n'
            % (manifest, os.path.join(base, 'target', 'resources.apk')))
print('resources: %d resources, ids as in R.java' % len(existing))
