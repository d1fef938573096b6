#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven resolved, puts their classes on the
class path (target/classes, target/test-classes), patches copies of their res folders so that
Debian's aapt v1 (API 29 framework) links them, runs aapt to make R and the resource apk, and
writes Robolectric's test_config.properties."""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')


def aar_paths(name):
    p = os.path.join(T, name)
    return [a for a in open(p).read().strip().split(':') if a.endswith('.aar')] if os.path.exists(p) else []


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, 'aars', name)
    if not os.path.exists(os.path.join(out, '.done')):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        open(os.path.join(out, '.done'), 'w').close()
    return name, out


def extract_jars(out, dest):
    jars = [os.path.join(out, 'classes.jar')]
    libs = os.path.join(out, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for j in jars:
        if not os.path.exists(j):
            continue
        with zipfile.ZipFile(j) as z:
            for n in z.namelist():
                if n == 'META-INF/MANIFEST.MF' or n.endswith('/'):
                    continue
                z.extract(n, dest)


def drop_own_classes(classes):
    """Removes the classes that the project's own sources compiled into, so that a file moved out of
    the build leaves no stale class behind."""
    roots = [os.path.join(ROOT, 'src/main/java'), os.path.join(ROOT, 'src/pending/java')]
    stubs = os.path.join(ROOT, 'stubs')
    if os.path.isdir(stubs):
        roots += [os.path.join(stubs, d) for d in os.listdir(stubs)]
    for src in roots:
        for d, _, _ in os.walk(src):
            out = os.path.join(classes, os.path.relpath(d, src))
            if os.path.isdir(out):
                for f in os.listdir(out):
                    if f.endswith('.class'):
                        os.remove(os.path.join(out, f))


def framework_names():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    attrs = set(re.findall(r' android:attr/(\w+):', dump))
    colors = set(re.findall(r' android:color/(\w+):', dump))
    return attrs, colors


def patch_values(text, attrs, colors, missing, macros):
    text = re.sub(r'<id\s+name=("[^"]+")\s*/>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<id\s+name=("[^"]+")\s*>\s*</id>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<dimen\s+name=("[^"]+")\s*>([-\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name=\1>\2</item>', text)

    def styleable_attr(m):
        name = m.group(1)
        if name not in attrs:
            missing.add(name)
            return '<attr name="android_%s"' % name
        return '<attr name="android:%s"' % name
    def in_styleable(m):
        body = re.sub(r'<attr\s+name="android:(\w+)"', styleable_attr, m.group(0))
        body = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda t: re.sub(r'\s+format="[^"]*"', '', t.group(0)), body)
        return body
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', in_styleable, text, flags=re.S)
    # style items naming attributes that API 29 lacks
    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in attrs else '', text)
    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*/>',
                  lambda m: m.group(0) if m.group(1) in attrs else '', text)
    return fix_common(text, attrs, colors)


def fix_common(text, attrs, colors):
    text = text.replace('android:lStar', 'app:lStar')
    if 'app:lStar' in text and 'xmlns:app=' not in text:
        text = re.sub(r'(<selector\b)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
    text = re.sub(r'@android:color/(\w+)', lambda m: m.group(0) if m.group(1) in colors else '#ff808080', text)
    return text


def patch_xml(text, attrs, colors):
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in attrs else '', text)
    return fix_common(text, attrs, colors)


def patch_res(src, dest, attrs, colors, missing):
    macros = {}
    for d, _, fs in os.walk(src):
        for f in fs:
            if f.endswith('.xml') and os.path.basename(d).startswith('values'):
                for m in re.finditer(r'<macro\s+name="(\w+)"\s*>([^<]*)</macro>', open(os.path.join(d, f), encoding='utf-8').read()):
                    macros[m.group(1)] = m.group(2).strip()
    for d, _, fs in os.walk(src):
        rel = os.path.relpath(d, src)
        os.makedirs(os.path.join(dest, rel), exist_ok=True)
        for f in fs:
            s, t = os.path.join(d, f), os.path.join(dest, rel, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, t)
                continue
            text = open(s, encoding='utf-8').read()
            for _ in range(3):
                text = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), '@null'), text)
            if os.path.basename(d).startswith('values'):
                text = patch_values(text, attrs, colors, missing, macros)
            else:
                text = patch_xml(text, attrs, colors)
            open(t, 'w', encoding='utf-8').write(text)


def main():
    os.makedirs(T, exist_ok=True)
    classes, test_classes = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')
    main_aars = aar_paths('aars.txt')
    test_aars = [a for a in aar_paths('test-aars.txt') if a not in main_aars]
    # R classes of the app's own library packages (video calls, conferencing SDK screens)
    res_dirs, packages = [], ['ellevio.video', 'com.vc.videochat']
    attrs, colors = framework_names()
    missing = set()
    drop_own_classes(classes)
    for aar in main_aars + test_aars:
        name, out = unpack(aar)
        extract_jars(out, classes if aar in main_aars else test_classes)
        if aar not in main_aars:
            continue
        man = os.path.join(out, 'AndroidManifest.xml')
        if os.path.exists(man):
            m = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read())
            if m and m.group(1) not in packages:
                packages.append(m.group(1))
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            dest = os.path.join(T, 'aar-res', name)
            shutil.rmtree(dest, ignore_errors=True)
            patch_res(res, dest, attrs, colors, missing)
            res_dirs.append(dest)
    compat = os.path.join(T, 'compat-res', 'values')
    os.makedirs(compat, exist_ok=True)
    with open(os.path.join(compat, 'attrs.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for a in sorted(missing):
            f.write('    <attr name="android_%s" format="reference|string|integer|boolean|color|float|dimension|fraction|enum|flags"/>\n' % a)
        f.write('</resources>\n')
    r_dir = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST,
           '-I', FRAMEWORK, '-S', APP_RES]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-S', os.path.dirname(compat), '-J', r_dir, '--extra-packages', ':'.join(p for p in packages if p != 'com.pelmebex.talker'),
            '-F', os.path.join(T, 'resources.ap_'), '--min-sdk-version', '21', '--target-sdk-version', '29']
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    cfg = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_resource_apk=%s\n' % os.path.join(T, 'resources.ap_'))
        f.write('android_custom_package=com.pelmebex.talker\n')


if __name__ == '__main__':
    main()
