# Rewrites the compiler excludes in pom.xml: every Java file under src/main/java not named in build/included.txt.
import os,re
inc=set(l.strip() for l in open('build/included.txt') if l.strip() and not l.startswith('#'))
ex=[]
for root,_,fs in os.walk('src/main/java'):
    for f in fs:
        if f.endswith('.java') and f[:-5] not in inc:
            ex.append(os.path.relpath(os.path.join(root,f),'src/main/java'))
s=open('pom.xml').read()
s=re.sub(r'<excludes>.*?</excludes>','<excludes>\n'+''.join('            <exclude>%s</exclude>\n'%e for e in sorted(ex))+'          </excludes>',s,flags=re.S)
open('pom.xml','w').write(s)
print(len(ex),'excluded')
