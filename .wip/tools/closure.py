#!/usr/bin/env python3
"""Shows which first-commit classes the build compiles and which can come in next.

Reads the <exclude> entries of pom.xml (paths relative to src/main/java) and a reference graph
of all .java files under src/main/java (a file refers to a class when it names it and the
class is in its package, imported, or written fully qualified). Prints:
- how many first-commit .java files are in the build and how many are still excluded;
- the excluded files whose referenced tree files are all in the build (ready: they need only
  their missing classes and members written);
- the largest group of excluded files that refer to each other in a cycle (they come in together).
Usage: ../shared/ready [--all]   (--all lists every excluded file with what holds it back)
"""
import collections, os, re, subprocess, sys

sys.setrecursionlimit(100000)
top = subprocess.run(["git", "rev-parse", "--show-toplevel"], capture_output=True, text=True).stdout.strip()
os.chdir(top)
root = "src/main/java/"
pom = open("pom.xml", encoding="utf-8").read() if os.path.exists("pom.xml") else ""
excl = set(e.strip().lstrip("/") for e in re.findall(r"<exclude>([^<]+\.java)</exclude>", pom))
first = subprocess.run(["git", "rev-list", "--max-parents=0", "HEAD"], capture_output=True, text=True).stdout.split()
first_files = set()
if first:
    out = subprocess.run(["git", "ls-tree", "-r", "--name-only", first[-1]], capture_output=True, text=True).stdout
    first_files = set(l for l in out.splitlines() if l.endswith(".java"))
files = []
for d, _, fs in os.walk(root):
    files += [os.path.join(d, f) for f in fs if f.endswith(".java")]
files += sys.argv[2:]
nodes = {}
for f in files:
    s = open(f, encoding="utf-8", errors="replace").read()
    s = re.sub(r"//[^\n]*", "", re.sub(r"/\*.*?\*/", "", s, flags=re.S))
    m = re.search(r"^\s*package ([\w.]+);", s, re.M)
    nodes[f] = (m.group(1) if m else "", os.path.basename(f)[:-5].split(".")[0], s)
by = collections.defaultdict(list)
for f, (p, n, s) in nodes.items():
    by[n].append(f)
edges = collections.defaultdict(set)
for f, (p, n, s) in nodes.items():
    for w in set(re.findall(r"\b[A-Za-z_]\w*\b", s)):
        for g in by.get(w, []):
            gp = nodes[g][0]
            if g != f and (gp == p or re.search(r"\b" + re.escape(gp) + r"\." + w + r"\b", s)
                           or re.search(r"import\s+" + re.escape(gp) + r"\.\*", s)):
                edges[f].add(g)
isex = lambda f: f[len(root):] in excl
ex = set(f for f in nodes if isex(f))
start = [root + l.strip() for l in open(sys.argv[1]) if l.strip()]
seen = set(s for s in start if s in ex); todo = list(seen) + sys.argv[2:]
while todo:
    f = todo.pop()
    for g in edges[f]:
        if g in ex and g not in seen:
            seen.add(g); todo.append(g)
for f in sorted(seen):
    print(f[len(root):])
