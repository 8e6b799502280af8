#!/usr/bin/env python3
"""The Android steps of the Maven build, which Maven has no plugin for here.

unpack TARGET
    (aars module) Puts the classes of each AAR in TARGET/aars into TARGET/classes and keeps its
    res/ and manifest in TARGET/aar/<name>/, rewritten into the forms Debian's aapt 1 reads.
resources APP_DIR AARS_TARGET
    (app module) Merges the manifest as Gradle would (package set to the application id, class
    names in full), pins the committed R ids with a public.xml, packs src/main/res with the AARs'
    res/ through aapt, keeps the library R classes it writes, generates the protobuf classes of
    src/main/proto with protoc and tells Robolectric where the resources are.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
# framework-res.apk is API 29: aapt cannot read resources qualified for much newer platforms.
MAX_PLATFORM_QUALIFIER = 30
# A percentage dimen (aapt 2 only) becomes this share of a 56dp control, the size it is used on.
PERCENT_BASE_DP = 56
APP_PACKAGE = "koeln.becker.nomla"
SOURCE_PACKAGE_DIR = "src/main/java/koeln/becker/nomla"
R_FILES = ["R.java", "mumble/R.java"]

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "plurals": "plurals", "string-array": "array", "integer-array": "array",
              "array": "array", "bool": "bool", "integer": "integer", "attr": "attr",
              "declare-styleable": "styleable"}


def too_new(folder):
    match = re.search(r"-v(\d+)\b", folder)
    return match is not None and int(match.group(1)) > MAX_PLATFORM_QUALIFIER


def for_aapt1(text, macros):
    """Rewrites the aapt 2 forms of an AAR resource file into ones aapt 1 takes."""
    text = re.sub(r"<macro\b[^>]*>.*?</macro>\s*", "", text, flags=re.S)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)
    text = re.sub(r"<attr\s+name=\"android:lStar\"\s*/>\s*", "", text)
    text = re.sub(r"<attr\b[^>]*name=\"android:[^>]*>",
                  lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    return re.sub(r"(<dimen\b[^>]*>)\s*([\d.]+)%\s*(</dimen>)",
                  lambda m: f"{m.group(1)}{float(m.group(2)) * PERCENT_BASE_DP / 100:g}dp{m.group(3)}",
                  text)


def unpack(target):
    classes = os.path.join(target, "classes")
    kept = os.path.join(target, "aar")
    shutil.rmtree(kept, ignore_errors=True)
    aars = sorted(f for f in os.listdir(os.path.join(target, "aars")) if f.endswith(".aar"))
    macros = {}
    for aar in aars:
        with zipfile.ZipFile(os.path.join(target, "aars", aar)) as z:
            for entry in z.namelist():
                if entry.startswith("res/values") and entry.endswith(".xml"):
                    text = z.read(entry).decode("utf-8")
                    for name, value in re.findall(r"<macro\s+name=\"([^\"]+)\"\s*>(.*?)</macro>", text, re.S):
                        macros[name] = value.strip()
    for aar in aars:
        out = os.path.join(kept, aar[:-len(".aar")])
        with zipfile.ZipFile(os.path.join(target, "aars", aar)) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unpack_jar(z, entry, classes)
                elif entry == "AndroidManifest.xml" or (entry.startswith("res/") and not entry.endswith("/")):
                    if too_new(entry.split("/")[1] if entry.startswith("res/") else ""):
                        continue
                    data = z.read(entry)
                    if entry.startswith("res/") and entry.endswith(".xml"):
                        data = for_aapt1(data.decode("utf-8"), macros).encode("utf-8")
                    path = os.path.join(out, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(data)


def unpack_jar(aar, entry, classes):
    jar_path = os.path.join(classes, ".jar")
    os.makedirs(classes, exist_ok=True)
    with open(jar_path, "wb") as f:
        f.write(aar.read(entry))
    with zipfile.ZipFile(jar_path) as jar:
        for name in jar.namelist():
            if not name.endswith("/") and not name.startswith("META-INF/MANIFEST") and name != "module-info.class":
                jar.extract(name, classes)
    os.remove(jar_path)


def committed_ids(root):
    """{(type, name): id} of the committed R classes."""
    ids = {}
    for r_file in R_FILES:
        text = open(os.path.join(root, SOURCE_PACKAGE_DIR, r_file), encoding="utf-8").read()
        for block in re.finditer(r"static final class (\w+) \{(.*?)\n\s*\}", text, re.S):
            if block.group(1) == "styleable":
                continue
            for name, value in re.findall(r"public static int (\w+) = (0x[0-9a-fA-F]+|\d+);", block.group(2)):
                ids[(block.group(1), name)] = int(value, 0)
    return ids


def defined_resources(res):
    """(type, R field name) -> resource name, for each resource src/main/res defines."""
    found = {}
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for file in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, file)
            text = open(path, encoding="utf-8", errors="replace").read() if file.endswith(".xml") else ""
            for name in re.findall(r"\"@\+id/([\w.]+)\"", text):
                found[("id", name)] = name
            if kind != "values":
                found[(kind, file.split(".")[0])] = file.split(".")[0]
                continue
            for tag, name in re.findall(r"<([\w-]+)\s[^>]*?name=\"([\w.:]+)\"", text):
                kind_of = VALUE_TAGS.get(tag)
                if tag == "item":
                    kind_of = (re.search(r"<item\s[^>]*name=\"" + re.escape(name) + r"\"[^>]*type=\"(\w+)\"", text)
                               or re.search(r"<item\s[^>]*type=\"(\w+)\"[^>]*name=\"" + re.escape(name) + "\"", text))
                    kind_of = kind_of.group(1) if kind_of else None
                if kind_of and kind_of != "styleable" and not name.startswith("android:"):
                    found[(kind_of, name.replace(".", "_"))] = name
    return found


def merge_manifest(root, target):
    """Writes the manifest the app is installed with, under its application id."""
    build_config = open(os.path.join(root, SOURCE_PACKAGE_DIR, "BuildConfig.java"), encoding="utf-8").read()
    application_id = re.search(r"APPLICATION_ID = \"([\w.]+)\"", build_config).group(1)
    text = open(os.path.join(root, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    text = text.replace(f'package="{APP_PACKAGE}"', f'package="{application_id}"')
    text = text.replace('android:name=".', f'android:name="{APP_PACKAGE}.')
    text = text.replace("${applicationId}", application_id)
    merged = os.path.join(target, "AndroidManifest.xml")
    os.makedirs(os.path.join(target, "aapt"), exist_ok=True)
    with open(merged, "w", encoding="utf-8") as f:
        f.write(text)
    # aapt 1 encodes values up to API 29 only; Robolectric reads the merged manifest itself.
    with open(os.path.join(target, "aapt/AndroidManifest.xml"), "w", encoding="utf-8") as f:
        f.write(re.sub(r"\s+android:foregroundServiceType=\"microphone\"", "", text))
    return merged


def resources(app_dir, aars_target):
    root = os.path.dirname(os.path.abspath(app_dir))
    target = os.path.join(app_dir, "target")
    res = os.path.join(root, "src/main/res")
    manifest = merge_manifest(root, target)
    public = os.path.join(target, "public-res/values")
    gen = os.path.join(target, "generated-sources/aapt")
    for folder in (public, gen):
        shutil.rmtree(folder, ignore_errors=True)
        os.makedirs(folder)

    ids = committed_ids(root)
    pinned = [(kind, name, ids[(kind, field)])
              for (kind, field), name in sorted(defined_resources(res).items()) if (kind, field) in ids]
    with open(os.path.join(public, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
        for kind, name, value in pinned:
            # aapt reads public.xml before layouts, so an id a layout makes is declared here too.
            if kind == "id":
                f.write(f"    <item type=\"id\" name=\"{name}\"/>\n")
            f.write(f"    <public type=\"{kind}\" name=\"{name}\" id=\"0x{value:08x}\"/>\n")
        f.write("</resources>\n")

    libraries = sorted(os.listdir(os.path.join(aars_target, "aar")))
    library_res, packages = [], []
    for library in libraries:
        folder = os.path.join(aars_target, "aar", library)
        if os.path.isdir(os.path.join(folder, "res")):
            library_res += ["-S", os.path.join(folder, "res")]
            text = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
            packages.append(re.search(r"package=\"([\w.]+)\"", text).group(1))
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "-M", os.path.join(target, "aapt/AndroidManifest.xml"), "-S", res, "-S", os.path.dirname(public), *library_res,
                    "-I", FRAMEWORK_RES, "-J", gen, "--custom-package", APP_PACKAGE,
                    "-F", os.path.join(target, "resources.ap_"),
                    "--extra-packages", ":".join(sorted(set(packages)))], check=True)
    # The committed R classes are the app's; aapt's copy of them goes.
    os.remove(os.path.join(gen, APP_PACKAGE.replace(".", "/"), "R.java"))
    # aapt 1 cannot hold android:lStar, which androidx.core reads as ColorStateListItem_android_lStar.
    for folder, _, files in os.walk(gen):
        for file in files:
            path = os.path.join(folder, file)
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"(public static final int ColorStateListItem_lStar = (\d+);)",
                          r"\1\n        public static final int ColorStateListItem_android_lStar = \2;", text)
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)

    proto = os.path.join(target, "generated-sources/proto")
    shutil.rmtree(proto, ignore_errors=True)
    os.makedirs(proto)
    protos = os.path.join(root, "src/main/proto")
    subprocess.run(["protoc", f"--proto_path={protos}", f"--java_out=lite:{proto}",
                    *sorted(os.path.join(protos, f) for f in os.listdir(protos))], check=True)

    config = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as f:
        f.write(f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n"
                f"android_merged_manifest={manifest}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    if sys.argv[1] == "unpack":
        unpack(sys.argv[2])
    else:
        resources(sys.argv[2], sys.argv[3])
