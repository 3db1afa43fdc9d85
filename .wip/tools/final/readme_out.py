import re, subprocess, sys
sys.path.insert(0, '/work/tools/final')
from reasons import R
pom = open('/work/main/pom.xml', encoding='utf-8').read()
ex = sorted(e for e in re.findall(r'<exclude>([^<]+\.java)</exclude>', pom) if not e.startswith('**'))
errs = open(sys.argv[1]).read().split('\n')
miss = {}
for i, l in enumerate(errs):
    m = re.match(r'^src/main/java/(\S+\.java):\d+: error: (.*)', l)
    if not m: continue
    f = m.group(1)
    sym = None
    for j in range(i + 1, min(i + 6, len(errs))):
        s = errs[j].strip()
        if s.startswith('symbol:'):
            sym = re.sub(r'symbol:\s+(variable|method|class) ', '', s).split('(')[0]; break
    if sym is None:
        sym = m.group(2)[:60]
    miss.setdefault(f, [])
    if sym not in miss[f]: miss[f].append(sym)
out = []
for f in ex:
    names = ', '.join(miss.get(f, [])[:3])
    r = R.get(f)
    if not names:
        dep = [g for g in ex if g != f and re.search(r'\b' + g.rsplit('/', 1)[-1][:-5] + r'\b', open('/work/main/src/main/java/' + f, encoding='utf-8').read())]
        r = "it names %s, which is still out" % ', '.join('`%s`' % d.rsplit('/', 1)[-1][:-5] for d in dep[:3])
    elif r is None:
        r = "it needs {m}, which nothing in the tree defines or describes".format(m=names)
    else:
        r = r.replace('{m}', names).replace('(?)', '(' + names + ')')
    out.append('- `%s`: %s.' % (f, r))
print('\n'.join(out))
