// STAND-IN for the device's package parser: under Robolectric getPackageArchiveInfo gives null
// for any APK once signature flags are asked for, so this shadow reads the archive without them
// and takes the signing certificates from the archive's JAR signature itself (an unsigned or
// tampered archive gives null, as on a device).
// Registered for the tests and the start in src/test/resources/robolectric.properties.
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        int sigFlags = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~sigFlags);
        if (info == null || (flags & sigFlags) == 0) return info;
        List<Signature> signers = new ArrayList<>();
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry e : Collections.list(jar.entries())) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                jar.getInputStream(e).readAllBytes();  // reading verifies the entry's digest
                CodeSigner[] cs = e.getCodeSigners();
                if (cs == null) return null;
                List<Signature> these = new ArrayList<>();
                for (CodeSigner c : cs) these.add(new Signature(c.getSignerCertPath().getCertificates().get(0).getEncoded()));
                if (signers.isEmpty()) signers = these;
                else if (!signers.equals(these)) return null;
            }
        } catch (Exception e) {
            return null;
        }
        if (signers.isEmpty()) return null;
        info.signatures = signers.toArray(new Signature[0]);
        info.signingInfo = new SigningInfo();
        Shadows.shadowOf(info.signingInfo).setSignatures(info.signatures);
        return info;
    }
}
