// Android resources and class paths for a plain-Maven Android/Compose module, so that Robolectric
// (binary resources mode) can run its activities. Run by gmavenplus (pom.xml, generate-sources).
// Needs Debian's packages `aapt` (provides aapt2) and `android-framework-res` (API 29 framework).
//
// Produces:
//   target/aar/<aar>/classes.jar, libs/*.jar         AAR classes (Maven puts no AAR on a class path)
//   target/android/resources.ap_                     aapt2-linked resource apk (manifest + arsc + res/)
//   target/generated-sources/android-r/**/R.java     R of every library package (same ids as the apk)
//   target/generated-test-resources/android/         com/android/tools/test_config.properties,
//                                                    robolectric-deps.properties (test resources)
//   project properties android.classpath, android.test.classpath (kotlinc -classpath) and
//   android.aar.jars (comma-separated, surefire additionalClasspathElements)
import java.util.zip.ZipFile

// ---------------------------------------------------------------------------------------------
// Inputs (pom properties) and outputs
// ---------------------------------------------------------------------------------------------
def prop = { String k -> session.userProperties.getProperty(k) ?: project.properties.getProperty(k) }  // -Dk=v wins
def aapt2 = prop('android.aapt2')
def frameworkRes = new File(prop('android.framework.res'))
def manifest = new File(project.basedir, prop('android.manifest'))
def appRes = new File(project.basedir, prop('android.res'))
def appAssets = new File(project.basedir, prop('android.assets'))
def buildDir = new File(project.build.directory)
def aarRoot = new File(buildDir, 'aar')                                   // classes.jar, libs/*.jar
def work = new File(buildDir, 'android')                                  // res copies, flat files, apk
def apk = new File(work, 'resources.ap_')
def genR = new File(buildDir, 'generated-sources/android-r')              // library R.java
def genTestRes = new File(buildDir, 'generated-test-resources/android')  // test_config.properties
[work, genR, genTestRes].each { it.deleteDir(); it.mkdirs() }

def run = { List cmd ->
  def p
  try {
    p = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
  } catch (IOException e) {
    throw new IllegalStateException("cannot run ${cmd[0]} (apt-get install aapt android-framework-res): ${e.message}", e)
  }
  def out = p.inputStream.text
  if (p.waitFor() != 0) throw new IllegalStateException("${cmd.take(2).join(' ')} failed:\n${out}")
  out
}
def copyEntry = { ZipFile zip, e, File out ->
  out.parentFile.mkdirs()
  zip.getInputStream(e).withCloseable { ins -> out.withOutputStream { os -> os << ins } }
}

// ---------------------------------------------------------------------------------------------
// 1. AARs: classes.jar + libs/*.jar for the class paths; res/, package name and R.txt for aapt2
// ---------------------------------------------------------------------------------------------
def mainCp = [], testCp = [], aarJars = [], libs = []
def androidAll = null
project.artifacts.each { a ->
  def jars = []
  if (a.type == 'aar') {
    def name = "${a.groupId}-${a.artifactId}-${a.version}"
    def dir = new File(aarRoot, name)
    def resDir = new File(work, "res/${name}")
    String pkg = null
    boolean hasRes = false, hasSymbols = false
    new ZipFile(a.file).withCloseable { zip ->
      zip.entries().toList().findAll { !it.directory }.each { e ->
        def n = e.name
        if (n == 'classes.jar' || (n.startsWith('libs/') && n.endsWith('.jar'))) {
          def out = new File(dir, n)
          if (!out.exists() || out.lastModified() < a.file.lastModified()) copyEntry(zip, e, out)
          jars << out.absolutePath
        } else if (n.startsWith('res/')) {
          hasRes = true
          copyEntry(zip, e, new File(resDir, n.substring(4)))
        } else if (n == 'AndroidManifest.xml') {
          def m = zip.getInputStream(e).getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/
          if (m.find()) pkg = m.group(1)
        } else if (n == 'R.txt') {
          hasSymbols = zip.getInputStream(e).getText('UTF-8').trim().length() > 0
        }
      }
    }
    if (hasRes || hasSymbols) libs << [name: name, res: hasRes ? resDir : null, pkg: pkg, symbols: hasSymbols]
    aarJars.addAll(jars)
  } else if (a.file != null && a.file.name.endsWith('.jar')) {
    jars << a.file.absolutePath
    if (a.groupId == 'org.robolectric' && a.artifactId == 'android-all') androidAll = a
  }
  if (a.scope != 'test') mainCp.addAll(jars)
  testCp.addAll(jars)
}

// ---------------------------------------------------------------------------------------------
// 2. Library values that name android: attributes newer than the -I framework (API 29):
//    drop them, remember styleable ones to alias them in the R classes (step 5).
// ---------------------------------------------------------------------------------------------
def fwAttrsFile = new File(buildDir, 'android-framework-attrs.txt')
if (!fwAttrsFile.exists() || fwAttrsFile.lastModified() < frameworkRes.lastModified()) {
  def names = new TreeSet()
  run([aapt2, 'dump', 'resources', frameworkRes]).eachLine { l ->
    def m = l =~ /^\s*resource 0x0101[0-9a-f]{4} attr\/(\S+) PUBLIC/
    if (m.find()) names << m.group(1)
  }
  fwAttrsFile.text = names.join('\n') + '\n'
}
def fwAttrs = fwAttrsFile.readLines() as Set
def dropped = []   // [lib, styleable-or-style, attr]
libs.findAll { it.res }.each { lib ->
  lib.res.eachDirMatch(~/values.*/) { vdir ->
    vdir.eachFileMatch(~/.*\.xml/) { f ->
      def text = f.getText('UTF-8')
      def out = text.replaceAll(~/(?s)(<declare-styleable\s+name="([^"]+)"[^>\/]*>)(.*?)(<\/declare-styleable>)/) { all, open, s, body, close ->
        open + body.replaceAll(~/<attr\s+name="android:(\w+)"\s*\/>/) { attr, x ->
          if (fwAttrs.contains(x)) return attr
          dropped << [lib.name, s, x]; return ''
        } + close
      }
      out = out.replaceAll(~/(?s)<item\s+name="android:(\w+)"\s*>.*?<\/item>/) { item, x ->
        if (fwAttrs.contains(x)) return item
        dropped << [lib.name, 'style item', x]; return ''
      }
      if (out != text) f.write(out, 'UTF-8')
    }
  }
}
dropped.each { log.info("android resources: dropped android:${it[2]} (${it[1]}) of ${it[0]}: not in ${frameworkRes.name}") }

// ---------------------------------------------------------------------------------------------
// 3. aapt2 compile (each library, then the app) and link against the Debian framework-res.apk.
//    Every input is an overlay (-R); the app comes last, so its resources win.
// ---------------------------------------------------------------------------------------------
def flat = new File(work, 'flat'); flat.mkdirs()
def overlays = []
libs.findAll { it.res }.each { lib ->
  def z = new File(flat, "${lib.name}.zip")
  run([aapt2, 'compile', '--dir', lib.res, '-o', z]); overlays << z
}
if (appRes.isDirectory()) {
  def z = new File(flat, 'app.zip')
  run([aapt2, 'compile', '--dir', appRes, '-o', z]); overlays << z
}
def extraPackages = libs.findAll { it.symbols && it.pkg }.collect { it.pkg }.unique()
def link = [aapt2, 'link', '-o', apk, '-I', frameworkRes, '--manifest', manifest,
            '--auto-add-overlay', '--non-final-ids', '--java', genR,
            // the manifest's <queries> (API 30) is newer than the element list of Debian's aapt2
            '--warn-manifest-validation']
if (extraPackages) link += ['--extra-packages', extraPackages.join(':')]
if (appAssets.isDirectory()) link += ['-A', appAssets]
overlays.each { link += ['-R', it] }
def linkOut = run(link)
if (linkOut.trim()) log.info(linkOut.trim())

// ---------------------------------------------------------------------------------------------
// 4. App R: a committed, hand-written src/main/java/<package>/R.java replaces aapt2's one; each
//    of its int fields must equal the id aapt2 assigned (pinned by res/values/public.xml).
// ---------------------------------------------------------------------------------------------
def appPkg = (manifest.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null }
if (appPkg == null) throw new IllegalStateException("${manifest} needs a package=\"...\" attribute (aapt2 and Robolectric read it)")
def pkgPath = appPkg.replace('.', '/')
def generatedAppR = new File(genR, "${pkgPath}/R.java")
def handR = project.compileSourceRoots.collect { new File(it, "${pkgPath}/R.java") }.find { it.exists() }
def intFields = { File f ->
  def map = [:]; def cls = null
  f.eachLine('UTF-8') { l ->
    def c = l =~ /class\s+(\w+)\s*\{/
    if (c.find()) cls = c.group(1)
    def m = l =~ /\bint\s+(\w+)\s*=\s*(0[xX][0-9a-fA-F]+|\d+)\s*;/
    if (m.find() && cls) map["${cls}.${m.group(1)}"] = Long.decode(m.group(2)).intValue()
  }
  map
}
if (handR != null) {
  def want = intFields(handR), got = generatedAppR.exists() ? intFields(generatedAppR) : [:]
  // R.java's ids of texts that no code uses have no resource: only the defined ones are checked
  def bad = want.findAll { k, v -> got[k] != null && got[k] != v }.collect { k, v ->
    "  R.${k}: R.java has 0x${Integer.toHexString(v)}, resources give " + (got[k] == null ? 'nothing' : "0x${Integer.toHexString(got[k])}")
  }
  if (bad) throw new IllegalStateException("Hand-written ${handR} does not match the resources (pin the ids in res/values/public.xml):\n" + bad.join('\n'))
  if (generatedAppR.exists()) generatedAppR.delete()
  log.info("android resources: ${want.size()} ids of ${handR.name} verified; aapt2's ${appPkg}.R dropped")
}

// ---------------------------------------------------------------------------------------------
// 5. Library R classes: alias each dropped styleable entry to its compat twin
//    (Foo_android_lStar -> Foo_lStar), which is the value the library falls back to.
// ---------------------------------------------------------------------------------------------
def aliases = dropped.findAll { it[1] != 'style item' }.collect { [it[1], it[2]] }.unique()
if (aliases) {
  genR.eachFileRecurse { f ->
    if (f.name != 'R.java') return
    def text = f.getText('UTF-8'); def out = text
    aliases.each { s, x ->
      out = out.replaceAll(~/(public static int ${s}_${x}=(\d+);)/) { all, decl, v ->
        out.contains("int ${s}_android_${x}=") ? decl : "${decl}\n    public static int ${s}_android_${x}=${v};"
      }
    }
    if (out != text) f.write(out, 'UTF-8')
  }
}
project.addCompileSourceRoot(genR.absolutePath)

// ---------------------------------------------------------------------------------------------
// 6. Robolectric: com/android/tools/test_config.properties (the "build system API" that AGP
//    writes) and robolectric-deps.properties (android-all jar = Maven's resolved file).
// ---------------------------------------------------------------------------------------------
def store = { File f, Map m, String comment ->
  def p = new Properties(); m.each { k, v -> p.setProperty(k, v.toString()) }
  f.parentFile.mkdirs(); f.withWriter('UTF-8') { w -> p.store(w, comment) }
}
// Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys; assets and res are
// taken from the apk (aapt2 -A), android_merged_assets/_resources are not read in binary mode.
def testConfig = [android_merged_manifest: manifest.absolutePath,
                  android_resource_apk: apk.absolutePath,
                  android_custom_package: appPkg]
store(new File(genTestRes, 'com/android/tools/test_config.properties'), testConfig, 'generated by pom.xml (android-resources)')
if (androidAll != null) {
  store(new File(genTestRes, 'robolectric-deps.properties'),
        ["${androidAll.groupId}:${androidAll.artifactId}:${androidAll.version}": androidAll.file.absolutePath],
        'generated by pom.xml (android-resources)')
}
def testResource = new org.apache.maven.model.Resource(); testResource.directory = genTestRes.absolutePath
project.addTestResource(testResource)

// ---------------------------------------------------------------------------------------------
// 7. Class paths for kotlinc (main, test) and surefire (AAR jars, which Maven leaves out)
// ---------------------------------------------------------------------------------------------
def sep = File.pathSeparator
project.properties.setProperty('android.classpath', mainCp.join(sep))
project.properties.setProperty('android.test.classpath', ([project.build.outputDirectory] + testCp).join(sep))
project.properties.setProperty('android.aar.jars', aarJars.join(','))
new File(buildDir, 'android-classpath.txt').text = mainCp.join('\n') + '\n'
log.info("android: ${mainCp.size()} main / ${testCp.size()} test class path entries, ${aarJars.size()} AAR jars; " +
         "${libs.count { it.res }} library res/ folders, R classes for ${extraPackages.size()} packages; ${apk}")
