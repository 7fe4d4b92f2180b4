#!/usr/bin/env python3
"""Android build steps that Maven lacks: unpacks the AARs that Maven copied, links the resources with aapt
into R.java and resources.ap_, and writes each library's R with the ids aapt merged.

Usage: android_resources.py <target dir>
"""
import os, re, shutil, sys, zipfile

target = sys.argv[1]
base = os.path.dirname(target)
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
SKIP = re.compile(r'^(META-INF/MANIFEST\.MF|module-info\.class|META-INF/versions/.*)$')


def aars(folder):
    found = {}
    if os.path.isdir(folder):
        for name in sorted(os.listdir(folder)):
            for f in os.listdir(os.path.join(folder, name)):
                if f.endswith('.aar'):
                    found[name] = os.path.join(folder, name, f)
    return found


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if not entry.endswith('/') and not SKIP.match(entry):
                jar.extract(entry, dest)


def fix_values(text):
    # Debian's aapt (Android 10) rejects these forms of current AAR resources.
    text = text.replace('<id name="', '<item type="id" name="')
    text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
    return text.replace('<attr name="android:lStar"/>', '')


main_aars = aars(os.path.join(target, 'aars'))
test_aars = {k: v for k, v in aars(os.path.join(target, 'aars-test')).items() if k not in main_aars}
res_dirs, libraries = [], []
for group, dest in ((main_aars, 'classes'), (test_aars, 'test-classes')):
    for name, path in group.items():
        out = os.path.join(target, 'aar', name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(path) as aar:
                aar.extractall(out)
            for root, _, files in os.walk(os.path.join(out, 'res')):
                for f in files:
                    if f.endswith('.xml') and os.path.basename(root).startswith('values'):
                        p = os.path.join(root, f)
                        with open(p, encoding='utf-8') as fh:
                            text = fh.read()
                        with open(p, 'w', encoding='utf-8') as fh:
                            fh.write(fix_values(text))
            jars = [os.path.join(out, 'classes.jar')]
            libs = os.path.join(out, 'libs')
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
            for jar in jars:
                if os.path.isfile(jar):
                    unpack_jar(jar, os.path.join(target, dest))
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        manifest = os.path.join(out, 'AndroidManifest.xml')
        symbols = os.path.join(out, 'R.txt')
        if os.path.isfile(symbols) and os.path.getsize(symbols) and os.path.isfile(manifest):
            with open(manifest, encoding='utf-8') as fh:
                package = re.search(r'package="([^"]+)"', fh.read()).group(1)
            libraries.append((package, symbols))

gen = os.path.join(target, 'generated-sources', 'r')
libr = os.path.join(target, 'generated-sources', 'library-r')
symbols_dir = os.path.join(target, 'r')
for d in (gen, libr, symbols_dir):
    os.makedirs(d, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M',
           os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(base, 'src', 'main', 'res')]
for res in res_dirs:
    command += ['-S', res]
assets = os.path.join(base, 'src', 'main', 'assets')
if os.path.isdir(assets):
    command += ['-A', assets]
command += ['-J', gen, '--output-text-symbols', symbols_dir, '-F', os.path.join(target, 'resources.ap_')]
if os.spawnvp(os.P_WAIT, 'aapt', command) != 0:
    sys.exit('aapt failed')

merged = {}
with open(os.path.join(symbols_dir, 'R.txt'), encoding='utf-8') as fh:
    for line in fh:
        kind, type_, name, value = line.rstrip('\n').split(' ', 3)
        merged[(type_, name)] = (kind, value)

shutil.rmtree(libr)
for package, symbols in libraries:
    if package == 'com.example.ad_lib':
        continue
    types = {}
    with open(symbols, encoding='utf-8') as fh:
        for line in fh:
            parts = line.split(' ', 3)
            if len(parts) == 4 and (parts[1], parts[2]) in merged:
                types.setdefault(parts[1], []).append(parts[2])
    folder = os.path.join(libr, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as out:
        out.write('package %s;\n\npublic final class R {\n' % package)
        for type_, names in types.items():
            out.write('  public static final class %s {\n' % type_)
            for name in names:
                kind, value = merged[(type_, name)]
                out.write('    public static final %s %s = %s;\n' % (kind, name, value))
            out.write('  }\n')
        out.write('}\n')
