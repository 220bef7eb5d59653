#!/usr/bin/env python3
"""Android part of the Maven build (there is no Android Gradle plugin here).

Usage: android_resources.py <build dir>

1. Unpacks the AARs that maven-dependency-plugin copied to <build dir>/aars: their classes.jar and libs/*.jar go into
   <build dir>/classes, where kotlinc, javac and surefire see them.
2. Copies their res folders, rewritten for Debian's aapt (API 29), and runs aapt over src/main/res, stubs/res and them:
   R.java for the app's packages, an R for each library package from its own R.txt, and the resource package that
   Robolectric's binary resource mode loads, named in com/android/tools/test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.obnerex.community"
EXTRA_PACKAGES = ["com.obnerex.community.l10n", "com.obnerex.community.prominentdisclosures", "com.salesforce.androidsdk"]
MAX_API = 29


def skip_folder(folder):
    """Folders for a later API, or for another language: this aapt can't read the former, and the build needs only the default language."""
    quals = folder.split("-")[1:]
    for q in quals:
        m = re.fullmatch(r"v(\d+)", q)
        if m and int(m.group(1)) > MAX_API:
            return True
    return bool(quals) and (re.fullmatch(r"[a-z]{2,3}", quals[0]) is not None or quals[0].startswith("b+"))


def rewrite_values(text, macros, dropped_attrs):
    text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    # a library may not give a framework attribute a format of its own
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r"(<dimen [^>]*>[^<]*)%</dimen>", r"\1dp</dimen>", text)
    for attr in dropped_attrs:
        text = re.sub(r'<item name="android:%s"[^>]*>.*?</item>' % attr, "", text, flags=re.S)
        text = re.sub(r'<attr name="android:%s"\s*/>' % attr, "", text)
    text = re.sub(r"<item [^>]*>\s*@android:color/system_[^<]*</item>", "", text)
    return text


def rewrite_xml(text, macros, dropped_attrs):
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r'"@id/', '"@+id/', text)
    for attr in dropped_attrs:
        text = re.sub(r'\s+android:%s="[^"]*"' % attr, "", text)
    return text


def copy_res(src, dst, dropped_attrs):
    macros = {}
    for folder in os.listdir(src):
        if folder.startswith("values"):
            for f in os.listdir(os.path.join(src, folder)):
                with open(os.path.join(src, folder, f), encoding="utf-8") as fh:
                    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', fh.read()):
                        macros[m.group(1)] = m.group(2).strip()
    for folder in os.listdir(src):
        if skip_folder(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, f), os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            with open(s, encoding="utf-8") as fh:
                text = fh.read()
            text = rewrite_values(text, macros, dropped_attrs) if folder.startswith("values") else text
            with open(d, "w", encoding="utf-8") as fh:
                fh.write(rewrite_xml(text, macros, dropped_attrs))


def unpack_aars(build):
    libs = []
    aars = os.path.join(build, "aars")
    names = sorted(os.listdir(aars)) if os.path.isdir(aars) else []
    stamp = os.path.join(build, "classes", ".aars")
    unpack = not os.path.exists(stamp) or open(stamp).read() != "\n".join(names)
    for name in names:
        out = os.path.join(build, "aar", name[:-4])
        if not unpack:
            libs.append((out, read_package(out)))
            continue
        with zipfile.ZipFile(os.path.join(aars, name)) as z:
            z.extractall(out)
        for jar in ["classes.jar"] + ["libs/" + j for j in (os.listdir(os.path.join(out, "libs"))
                                                             if os.path.isdir(os.path.join(out, "libs")) else [])]:
            if os.path.exists(os.path.join(out, jar)):
                with zipfile.ZipFile(os.path.join(out, jar)) as z:
                    z.extractall(os.path.join(build, "classes"))
        libs.append((out, read_package(out)))
    if unpack:
        with open(stamp, "w") as fh:
            fh.write("\n".join(names))
    return libs


def read_package(aar_dir):
    with open(os.path.join(aar_dir, "AndroidManifest.xml"), encoding="utf-8") as fh:
        return re.search(r'package="([^"]+)"', fh.read()).group(1)


def newest_input(paths):
    times = [os.path.getmtime(__file__)]
    for path in paths:
        for folder, _, files in os.walk(path):
            times += [os.path.getmtime(os.path.join(folder, f)) for f in files]
        if os.path.isfile(path):
            times.append(os.path.getmtime(path))
    return max(times)


def run_aapt(build, res_dirs, r_dir, symbols_dir):
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-J", r_dir, "--output-text-symbols", symbols_dir,
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "--extra-packages", ":".join(EXTRA_PACKAGES), "-F", os.path.join(build, "resources.ap_")]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for res in res_dirs:
        cmd += ["-S", res]
    return subprocess.run(cmd, capture_output=True, text=True)


def library_r(package, lib_symbols, values, r_dir):
    lines = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for line in lib_symbols:
        parts = line.split(" ", 3)
        if len(parts) == 4:
            by_type.setdefault(parts[1], []).append(parts)
    for rtype, entries in sorted(by_type.items()):
        lines.append("  public static final class %s {" % rtype)
        for kind, _, name, _ in entries:
            value = values.get((rtype, name), "{ }" if kind == "int[]" else "0")
            lines.append("    public static %s %s = %s;" % (kind, name, value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(r_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines) + "\n")


def main():
    build = os.path.abspath(sys.argv[1])
    libs = unpack_aars(build)
    r_dir = os.path.join(build, "generated-sources/r")
    symbols_dir = os.path.join(build, "r-symbols")
    os.makedirs(r_dir, exist_ok=True)
    os.makedirs(symbols_dir, exist_ok=True)
    own = [d for d in (os.path.join(ROOT, "src/main/res"), os.path.join(ROOT, "stubs/res")) if os.path.isdir(d)]
    config = os.path.join(build, "test-classes/com/android/tools/test_config.properties")
    inputs = own + [os.path.join(ROOT, "src/main/AndroidManifest.xml"), os.path.join(ROOT, "src/main/assets"),
                    os.path.join(build, "classes", ".aars")]
    if os.path.exists(config) and os.path.getmtime(config) > newest_input(inputs):
        return
    dropped = set()
    for _ in range(20):
        res_dirs = list(own)
        shutil.rmtree(os.path.join(build, "aar-res"), ignore_errors=True)
        for out, package in libs:
            if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
                dst = os.path.join(build, "aar-res", os.path.basename(out))
                copy_res(os.path.join(out, "res"), dst, dropped)
                res_dirs.append(dst)
        result = run_aapt(build, res_dirs, r_dir, symbols_dir)
        unknown = set(re.findall(r"No resource identifier found for attribute '(\w+)' in package 'android'",
                                 result.stderr))
        unknown |= set(re.findall(r"unable to find attribute android:(\w+)", result.stderr))
        if result.returncode == 0 or not unknown - dropped:
            break
        dropped |= unknown
    if result.returncode != 0:
        sys.stderr.write(result.stderr)
        sys.exit(1)
    values = {}
    with open(os.path.join(symbols_dir, "R.txt"), encoding="utf-8") as fh:
        for line in fh:
            kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
            values[(rtype, name)] = value
    own_packages = {APP_PACKAGE, *EXTRA_PACKAGES}
    for out, package in libs:
        if package not in own_packages and os.path.exists(os.path.join(out, "R.txt")):
            with open(os.path.join(out, "R.txt"), encoding="utf-8") as fh:
                symbols = fh.read().splitlines()
            if symbols:
                library_r(package, symbols, values, r_dir)
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as fh:
        fh.write("android_resource_apk=%s\n" % os.path.join(build, "resources.ap_"))
        fh.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        fh.write("android_merged_assets=%s\n" % os.path.join(ROOT, "src/main/assets"))
        fh.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
