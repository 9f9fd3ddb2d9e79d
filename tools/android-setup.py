#!/usr/bin/env python3
"""Prepares the Android parts that Maven cannot: run from the project root before `mvn`.

1. Installs Debian's aapt and framework-res.apk when they are missing.
2. Lists the dependency closure, downloads every AAR in it and writes its classes (classes.jar and
   libs/*.jar merged) as <artifactId>-<version>.jar beside it in the local repository, which is what
   the "aar" handler in .mvn/aar-handler puts on the class path.
3. Links the app's resources with the libraries' ones through aapt: R.java for the app and each
   library (target/generated-sources/r), the resource apk and Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
TARGET = ROOT / "target" / "android"
REPO = Path(os.environ.get("M2_REPO", Path.home() / ".m2" / "repository"))
FRAMEWORK = Path("/usr/share/android-framework-res/framework-res.apk")
MVN = ["mvn", "-B", "-q", "-Dstyle.color=never"]


def run(cmd, **kw):
    subprocess.run(cmd, check=True, cwd=ROOT, **kw)


def install_aapt():
    if shutil.which("aapt") and FRAMEWORK.exists():
        return
    run(["apt-get", "update", "-q"])
    run(["apt-get", "install", "-y", "-q", "aapt", "android-framework-res"])


def closure():
    """Every (group, artifact, version) that the project depends on, in any scope."""
    out = TARGET / "tree.tgf"
    run(MVN + ["org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree",
               "-DoutputType=tgf", f"-DoutputFile={out}"])
    nodes = []
    for line in out.read_text().splitlines():
        if line.startswith("#"):
            break
        g, a, t, v = line.split()[1].split(":")[:4]
        nodes.append((g, a, v, t))
    return nodes[1:]


def artifact_dir(g, a, v):
    return REPO.joinpath(*g.split("."), a, v)


def is_aar(g, a, v, t):
    if t == "aar":
        return True
    pom = artifact_dir(g, a, v) / f"{a}-{v}.pom"
    return pom.exists() and "<packaging>aar</packaging>" in pom.read_text(errors="ignore")


def fetch_aars(aars):
    missing = [n for n in aars if not (artifact_dir(*n[:3]) / f"{n[1]}-{n[2]}.aar").exists()]
    if not missing:
        return
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        "<type>aarfile</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for g, a, v, _ in missing)
    fetch = TARGET / "fetch"
    fetch.mkdir(parents=True, exist_ok=True)
    (fetch / "pom.xml").write_text(
        '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        "<groupId>local</groupId><artifactId>aar-fetch</artifactId><version>1</version>"
        f"<dependencies>{deps}</dependencies></project>")
    run(MVN + ["-f", str(fetch / "pom.xml"), f"-Dmaven.ext.class.path={ROOT}/.mvn/aar-handler",
               "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve"])


def extract(g, a, v):
    """Writes the AAR's classes as a jar and unpacks its resources; returns the unpacked folder."""
    d = artifact_dir(g, a, v)
    aar, jar = d / f"{a}-{v}.aar", d / f"{a}-{v}.jar"
    out = TARGET / "libs" / f"{g}_{a}"
    with zipfile.ZipFile(aar) as z:
        if not jar.exists():
            seen = set()
            with zipfile.ZipFile(jar, "w", zipfile.ZIP_DEFLATED) as dst:
                for name in z.namelist():
                    if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                        with zipfile.ZipFile(z.open(name)) as inner:
                            for e in inner.infolist():
                                if e.filename not in seen and not e.is_dir():
                                    seen.add(e.filename)
                                    dst.writestr(e.filename, inner.read(e))
            with open(d / "_remote.repositories", "a") as f:
                f.write(f"{a}-{v}.jar>=\n")
        if out.exists():
            shutil.rmtree(out)
        for name in z.namelist():
            if name.startswith(("res/", "assets/")) or name in ("AndroidManifest.xml", "R.txt"):
                z.extract(name, out)
    # Debian's aapt (API 29) rejects <id name=".."/> and attributes that its framework lacks.
    for xml in (out / "res").glob("*/*.xml"):
        text = xml.read_text()
        fixed = re.sub(r"<id name=", '<item type="id" name=', text)
        fixed = re.sub(r'\s*<(item|attr) name="android:lStar"(>[^<]*</item>|\s*/>)', "", fixed)
        fixed = re.sub(r'\s*android:lStar="[^"]*"', "", fixed)
        if fixed != text:
            xml.write_text(fixed)
    return out


def link(libs):
    gen = ROOT / "target" / "generated-sources" / "r"
    shutil.rmtree(gen, ignore_errors=True)
    gen.mkdir(parents=True)
    packages, cmd = [], ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                         "-M", "src/main/AndroidManifest.xml", "-I", str(FRAMEWORK),
                         "-S", "src/main/res"]
    assets = TARGET / "assets"
    shutil.rmtree(assets, ignore_errors=True)
    assets.mkdir(parents=True)
    for lib in libs:
        if (lib / "res").is_dir():
            cmd += ["-S", str(lib / "res")]
        manifest = lib / "AndroidManifest.xml"
        if manifest.exists() and (lib / "R.txt").exists() and (lib / "R.txt").stat().st_size:
            packages.append(re.search(r'package="([^"]+)"', manifest.read_text()).group(1))
        if (lib / "assets").is_dir():
            shutil.copytree(lib / "assets", assets, dirs_exist_ok=True)
    apk = TARGET / "resources.ap_"
    cmd += ["-A", str(assets), "-J", str(gen), "--extra-packages", ":".join(sorted(set(packages))),
            "-F", str(apk)]
    run(cmd)
    config = ROOT / "target" / "generated-test-resources" / "com" / "android" / "tools"
    config.mkdir(parents=True, exist_ok=True)
    (config / "test_config.properties").write_text(
        f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
        f"android_merged_assets={assets}\n"
        f"android_resource_apk={apk}\n"
        "android_custom_package=com.valrarix.tikboost\n")


def main():
    TARGET.mkdir(parents=True, exist_ok=True)
    install_aapt()
    aars = [n for n in closure() if is_aar(*n)]
    fetch_aars(aars)
    link([extract(g, a, v) for g, a, v, _ in aars])


if __name__ == "__main__":
    sys.exit(main())
