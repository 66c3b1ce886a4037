/*
 * Robolectric tests for CheckPlugin, where each check is paired with its Reflection variant and
 * both must give the same answer. A test first changes the shared Application's ApplicationInfo or
 * its shadowed PackageManager. It then calls a check with one argument that must pass and one just
 * past it that must fail, which pins each check's boundary. The last test runs the plugin with a
 * null Context.
 */
package com.taltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same Application the tests modify, so each flag, installer or signature a test
     * sets is what the plugin reads.
     */
    private final CheckPlugin plugin = new CheckPlugin(app);

    @Test
    public void debuggerChecksReportTheDebugger() {
        // The expected value comes from Debug itself, so the test passes whether or not a debugger
        // is attached.
        assertEquals(Debug.isDebuggerConnected(), plugin.checkDebuggerConnected());
        assertEquals(Debug.isDebuggerConnected(), plugin.checkDebuggerConnectedReflection());
    }

    @Test
    public void debuggableChecksReadTheFlag() {
        // The flag is set and then cleared on the very ApplicationInfo the plugin reads, so both
        // outcomes are covered in one test.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(plugin.checkDebuggable());
        assertTrue(plugin.checkDebuggableReflection());
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(plugin.checkDebuggable());
        assertFalse(plugin.checkDebuggableReflection());
    }

    @Test
    public void fileLengthAllowsThirtyBytesMore() {
        long length = plugin.getFileLength();
        assertTrue(length > 0);
        // Boundary: an expected length up to 30 bytes below the real one passes and 31 below
        // fails. For a real length of 1000, 970 passes and 969 fails.
        assertTrue(plugin.checkFileLength(length - 30));
        assertTrue(plugin.checkFileLengthReflection(length - 30));
        assertFalse(plugin.checkFileLength(length - 31));
        assertFalse(plugin.checkFileLengthReflection(length - 31));
    }

    @Test
    public void lastModifiedAllowsTenMinutesLater() {
        long modified = plugin.getLastModified();
        assertTrue(modified > 0);
        // Same shape for time: 600000 ms is ten minutes, so an expected time up to ten minutes
        // before the real modification time passes and one millisecond earlier fails.
        assertTrue(plugin.checkLastModified(modified - 600000));
        assertTrue(plugin.checkLastModifiedReflection(modified - 600000));
        assertFalse(plugin.checkLastModified(modified - 600001));
        assertFalse(plugin.checkLastModifiedReflection(modified - 600001));
    }

    @Test
    public void installerIsMatchedByPartOfItsName() {
        // Before any installer is recorded, even an empty fragment does not match.
        assertFalse("no installer recorded", plugin.checkInstallerPackageName(""));
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", plugin.getInstallerPackageName());
        // Matching is by substring: "vending" matches the full installer name, an unrelated
        // fragment does not, and null gives false instead of throwing.
        assertTrue(plugin.checkInstallerPackageName("vending"));
        assertTrue(plugin.checkInstallerPackageNameReflection("vending"));
        assertFalse(plugin.checkInstallerPackageName("amazon"));
        assertFalse(plugin.checkInstallerPackageNameReflection("amazon"));
        assertFalse(plugin.checkInstallerPackageName(null));
    }

    @Test
    public void signatureHashIsTheFirstCertificates() {
        Signature signature = new Signature("30820122300d");
        signWith(app.getPackageName(), signature);
        // With a single signature on the package, the value is that Signature's hashCode, and a
        // value one higher fails.
        assertEquals(signature.hashCode(), plugin.getPMInfoSignature());
        assertTrue(plugin.checkPMInfoSignature(signature.hashCode()));
        assertTrue(plugin.checkPMInfoSignatureReflection(signature.hashCode()));
        assertFalse(plugin.checkPMInfoSignature(signature.hashCode() + 1));
        assertFalse(plugin.checkPMInfoSignatureReflection(signature.hashCode() + 1));

        // With no signatures the getters fall back to -1 and to empty text.
        signWith(app.getPackageName());
        assertEquals(-1, plugin.getPMInfoSignature());
        assertEquals("", plugin.getPMCheckSignature());
    }

    @Test
    public void signatureMatchesAnotherPackageSignedAlike() {
        Signature signature = new Signature("30820122300d");
        signWith(app.getPackageName(), signature);
        // getPMCheckSignature returns the signature's character form exactly as it was given to
        // the Signature constructor.
        assertEquals("30820122300d", plugin.getPMCheckSignature());
        PackageInfo twin = new PackageInfo();
        twin.packageName = "com.taltanor.twin";
        twin.signatures = new Signature[] { signature };
        // Two more packages go into the shadow package manager, one signed with the same Signature
        // and one with a different one, so the check is compared by package name.
        shadowOf(app.getPackageManager()).installPackage(twin);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = new Signature[] { new Signature("0badc0de") };
        shadowOf(app.getPackageManager()).installPackage(other);

        assertTrue(plugin.checkPMCheckSignature("com.taltanor.twin"));
        assertTrue(plugin.checkPMCheckSignatureReflection("com.taltanor.twin"));
        assertFalse(plugin.checkPMCheckSignature("com.example.other"));
        assertFalse(plugin.checkPMCheckSignatureReflection("com.example.other"));
        // A package that is not installed gives false rather than an exception.
        assertFalse(plugin.checkPMCheckSignature("com.example.missing"));
    }

    @Test
    public void checksWithoutContextFail() {
        // With a null Context the five checks listed give false, while checkDebuggable throws
        // NullPointerException.
        CheckPlugin none = new CheckPlugin(null);
        assertFalse(none.checkDebuggableReflection());
        assertFalse(none.checkFileLength(Long.MAX_VALUE - 30));
        assertFalse(none.checkLastModifiedReflection(0));
        assertFalse(none.checkInstallerPackageNameReflection(""));
        assertFalse(none.checkPMCheckSignature(""));
        assertThrows(NullPointerException.class, none::checkDebuggable);
    }

    private void signWith(String packageName, Signature... signatures) {
        // Replaces the signatures on the package info the shadow keeps for that package, and
        // calling it with no arguments leaves an empty array.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signatures = signatures;
    }
}
