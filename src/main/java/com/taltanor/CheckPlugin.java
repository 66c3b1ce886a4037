package com.taltanor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import java.io.File;

/**
 * Runs integrity and environment checks against the app that owns the given context. Each check
 * method returns false when the lookup throws, so a failed lookup reads the same as a failed
 * check.
 */
public class CheckPlugin 
{ 
    /**
     * Every check reads package, file and signature data through this context, so it must be
     * non-null before any method is called.
     */
    private Context _context;

	public CheckPlugin(Context context)
	{ 
        _context = context;		
	}

    // -------------------------------------------------------------------------
    // Debug Check
    // -------------------------------------------------------------------------

    public boolean checkDebuggerConnected()
    {
        // True only while a debugger is attached at the moment of the call. A debugger that
        // attaches later is not seen.
        return Debug.isDebuggerConnected();
    }

    /**
     * Returns the same value as checkDebuggerConnected, but looks up and calls the method by name
     * through reflection. Any reflection failure is swallowed and reported as false.
     */
    public boolean checkDebuggerConnectedReflection()
    {
        // This stays false if the lookup or the invoke throws.
        boolean debug = false;

        try
        {
            /*
            public static boolean isDebuggerConnected ()
            Check to see if a debugger is presently connected. This can either mean that the VM is communicating over JDWP with a debugger somehow. Returns "true" if a debugger has attached (even from the local machine via the duplicated debugging port trick) or if early debugging code is interfering. Contrawise, returns "false" if we are not using the JDWP transport.
            */
            
            // get the class of the Debug class 
            Class cDebug = Debug.class; 

            /*
            public Method getMethod (String name, Class... parameterTypes)
            Returns a Method object that reflects the specified public member method of the class represented by this Class object. The name parameter is a String specifying the simple name of the desired method. The parameterTypes parameter is an ordered list of Class objects that represent the formal parameter types, in declared order, of the desired method. These parameter types must be class types, primitive types, interface types, array types, but may not be void type. If parameterTypes is null, it is treated as if it were an empty list.
            Parameters
            name the name of the method
            parameterTypes the list of parameters 

            */

            // get the method
            java.lang.reflect.Method mIsDebuggerConnected = cDebug.getMethod("isDebuggerConnected", new Class[] {}); 

             /*
            public Object invoke (Object receiver, Object... args)
            Invokes the underlying method represented by this Method object, on the specified object with the specified parameters. Individual parameters are automatically unwrapped to match primitive formal parameters, and both primitive and reference parameters are subject to method invocation conversions as necessary.
            If the underlying method is static, the class that declared the method is initialized if it has not already been initialized.
            If the method completes normally, the value it returns is returned to the caller of invoke; if the value has a primitive type, it is first appropriately wrapped in an object. However, if the value has the type of an array of a primitive type, the elements of the array are not wrapped in objects; in other words, an array of primitive type is returned.
            If the underlying method return type is void, the invocation returns null.
            Parameters
            receiver the object the underlying method is invoked from
            args the arguments used for the method call 

            */

            // invoke the method
            debug = (Boolean)mIsDebuggerConnected.invoke(null);
        }
        catch( Exception e )
        {
        }

        // The unboxing cast above runs inside the try block, so an unexpected return type also
        // ends up here as false.
        return debug;
    }

    /**
     * True when the installed application info carries the debuggable flag.
     */
    public boolean checkDebuggable()
    {
        // This stays false unless the flag bit is set.
        boolean debuggable = false;

        // Masking leaves either zero or the flag's own bit. Any other flags the app carries do not
        // affect the result.
        int flags = _context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;

        // The test is against zero, not against the flag value, so it does not depend on which bit
        // the flag occupies.
        if( flags != 0 )
            debuggable = true;

        // Unlike the reflection variant, this method does not catch exceptions, so a null context
        // throws to the caller.
        return debuggable;
    }

    /**
     * Returns the same value as checkDebuggable, but gets the application info by calling
     * getApplicationInfo through reflection. Any exception is reported as false.
     */
    public boolean checkDebuggableReflection()
    {
        // This stays false when the reflective call throws.
        boolean debuggable = false;

        try
        {
            /*
            public Method getMethod (String name, Class... parameterTypes)
            Returns a Method object that reflects the specified public member method of the class represented by this Class object. The name parameter is a String specifying the simple name of the desired method. The parameterTypes parameter is an ordered list of Class objects that represent the formal parameter types, in declared order, of the desired method. These parameter types must be class types, primitive types, interface types, array types, but may not be void type. If parameterTypes is null, it is treated as if it were an empty list.
            Parameters
            name the name of the method
            parameterTypes the list of parameters 
            */

  
            // get the class of the Context class 
            Class cContext = Context.class; 

            // get the method getApplicationInfo
            java.lang.reflect.Method mGetApplicationInfo = cContext.getMethod("getApplicationInfo", new Class[] {}); 

               // invoke the method getApplicationInfo on the context
            ApplicationInfo applicationInfo = (ApplicationInfo)mGetApplicationInfo.invoke(_context);

            // A null result from the invoke throws here and is caught, so it also returns false.
            int flags = applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;

            // This is the same flag test as in checkDebuggable.
            if( flags != 0 )
                debuggable = true;           
        }
        catch( Exception e )
        {
        }

        // An exception anywhere in the try block leaves this false.
        return debuggable;
    }

 
    // -------------------------------------------------------------------------
    // Time checks
    // -------------------------------------------------------------------------

    public boolean checkFileLength(long apkLength)
    {
        // This stays false on any exception, so a missing context also yields false.
        boolean result = false;     

        // getPackageCodePath gives the path of this package's installed code file, whose size is
        // compared below.
        try
        {
            // First, get a File object for the current .apk file
            File file = new File(_context.getPackageCodePath());

            // Now, get the file size in bytes
            Long fileLength = file.length();

            // After autoboxing the length is never null, so this branch always runs once the
            // length has been read.
            if( fileLength != null )
            {
                // Passes when the file is at most 30 bytes larger than the expected length, and
                // for any smaller size. For example, with apkLength 1000, sizes up to 1030 pass
                // and 1031 fails. A missing file has length 0 and so passes.
                if( fileLength <= (apkLength+30) )
                    result = true;
            }
        }
        catch(Exception e)
        {
            // nothing
        }

        // This is false on a size larger than the limit or on any exception.
        return result;
    }

    /**
     * Uses the same comparison as checkFileLength, but reads the length through File.length called
     * by reflection.
     */
    public boolean checkFileLengthReflection(long apkLength)
    {
        // This stays false on any reflection or file error.
        boolean result = false;

        // try to check the length of the file

        try
        {
            // First, get a File object for the current .apk file
            File file = new File(_context.getPackageCodePath());

            
            /*
                public Method getMethod (String name, Class... parameterTypes)
                Returns a Method object that reflects the specified public member method of the class represented by this Class object. The name parameter is a String specifying the simple name of the desired method. The parameterTypes parameter is an ordered list of Class objects that represent the formal parameter types, in declared order, of the desired method. These parameter types must be class types, primitive types, interface types, array types, but may not be void type. If parameterTypes is null, it is treated as if it were an empty list.
                Parameters
                name the name of the method
                parameterTypes the list of parameters 

            */

            // Get the class of the File class
            Class cFile = File.class; 

            // get the method length
            java.lang.reflect.Method mLength = cFile.getMethod("length", new Class[] {});

            /*
                public Object invoke (Object receiver, Object... args)
                Invokes the underlying method represented by this Method object, on the specified object with the specified parameters. Individual parameters are automatically unwrapped to match primitive formal parameters, and both primitive and reference parameters are subject to method invocation conversions as necessary.
                If the underlying method is static, the class that declared the method is initialized if it has not already been initialized.
                If the method completes normally, the value it returns is returned to the caller of invoke; if the value has a primitive type, it is first appropriately wrapped in an object. However, if the value has the type of an array of a primitive type, the elements of the array are not wrapped in objects; in other words, an array of primitive type is returned.
                If the underlying method return type is void, the invocation returns null.
                Parameters
                receiver the object the underlying method is invoked from
                args the arguments used for the method call 

            */
            
            // invoke the method
            Long fileLength = (Long)mLength.invoke(file);

            // A null here would mean the invoke gave no value. Length returns a primitive, so the
            // boxed result is normally non-null.
            if( fileLength != null )
            {
                // The 30-byte margin matches checkFileLength, and the two must stay equal for both
                // methods to agree.
                if( fileLength <= (apkLength+30) )
                    result = true;
            }
        }
        catch(Exception e)
        {
            // nothing
        }

        // This is false on a size above the limit or on any exception.
        return result;
    }

    /**
     * Returns the raw size used by the length checks. Calling it at build time gives the apkLength
     * to compare against. Exceptions are not caught here.
     */
    public long getFileLength()
    {
        // First, get a File object for the current .apk file
        File file = new File(_context.getPackageCodePath());

        // Now, get the file size in bytes
        return file.length();
    }

    /**
     * Passes when the code file's last modified time is no later than the given time plus ten
     * minutes.
     */
    public boolean checkLastModified(long modified)
    {
        // This stays false on any exception.
        boolean result = false;     

        // try to check the lastModified time of the file

        try
        {
            // First, get a File object for the current .apk file
            File file = new File(_context.getPackageCodePath());

            // Now, get the last modified time in milliseconds
            Long fileLastModifiedTime = file.lastModified();

            // After autoboxing the time is never null, so this branch always runs.
            if( fileLastModifiedTime != null )
            {
                // The window is 10*60*1000 = 600000 ms, or ten minutes. With modified = 1000000,
                // times up to 1600000 pass. A file whose time cannot be read reports 0 and passes.
                if( fileLastModifiedTime <= (modified+(10*60*1000)) )
                    result = true;
            }
        }
        catch(Exception e)
        {
            // nothing
        }

        // This is false on a time after the window or on any exception.
        return result;
    }

    /**
     * Uses the same comparison as checkLastModified, but reads lastModified through reflection.
     */
    public boolean checkLastModifiedReflection(long modified)
    {
        // This stays false on any reflection or file error.
        boolean result = false;

        // try to check the lastModified time of the file

        try
        {
            // First, get a File object for the current .apk file
            File file = new File(_context.getPackageCodePath());

            /*
                public Method getMethod (String name, Class... parameterTypes)
                Returns a Method object that reflects the specified public member method of the class represented by this Class object. The name parameter is a String specifying the simple name of the desired method. The parameterTypes parameter is an ordered list of Class objects that represent the formal parameter types, in declared order, of the desired method. These parameter types must be class types, primitive types, interface types, array types, but may not be void type. If parameterTypes is null, it is treated as if it were an empty list.
                Parameters
                name the name of the method
                parameterTypes the list of parameters 

            */

            // Get the class of the File class
            Class cFile = File.class; 

            // get the method lastModified
            java.lang.reflect.Method mLastModified = cFile.getMethod("lastModified", new Class[] {});

            /*
                public Object invoke (Object receiver, Object... args)
                Invokes the underlying method represented by this Method object, on the specified object with the specified parameters. Individual parameters are automatically unwrapped to match primitive formal parameters, and both primitive and reference parameters are subject to method invocation conversions as necessary.
                If the underlying method is static, the class that declared the method is initialized if it has not already been initialized.
                If the method completes normally, the value it returns is returned to the caller of invoke; if the value has a primitive type, it is first appropriately wrapped in an object. However, if the value has the type of an array of a primitive type, the elements of the array are not wrapped in objects; in other words, an array of primitive type is returned.
                If the underlying method return type is void, the invocation returns null.
                Parameters
                receiver the object the underlying method is invoked from
                args the arguments used for the method call 

            */
            
            // invoke the method
            Long fileLastModifiedTime = (Long)mLastModified.invoke(file);

            // Normally non-null, since lastModified returns a primitive that invoke wraps.
            if( fileLastModifiedTime != null )
            {
                // The ten-minute window must match checkLastModified for both methods to agree.
                if( fileLastModifiedTime <= (modified+(10*60*1000)) )
                    result = true;
            }
        }
        catch(Exception e)
        {
            // nothing
        }

        // This is false on a time after the window or on any exception.
        return result;
    }

    /**
     * Returns the raw time, in milliseconds since the epoch, that the lastModified checks compare
     * against. Exceptions are not caught here.
     */
    public long getLastModified()
    {
        // First, get a File object for the current .apk file
        File file = new File(_context.getPackageCodePath());

        // Now, get the last modified time in milliseconds
        return file.lastModified();
    }   

    // -------------------------------------------------------------------------
    // Installer data
    // -------------------------------------------------------------------------

    public boolean checkInstallerPackageName(String packageText)
    {
        // This stays false when no installer is recorded or the lookup throws.
        boolean result = false;

        try
        {
            // The package manager reports which package installed this app. The name can be null,
            // for example when the app was installed outside a store.
            String ipName = _context.getPackageManager().getInstallerPackageName(_context.getPackageName());

            // the installer package name may be null
            if( ipName != null )
            {   
                // This is a substring match, not an equality test. An empty packageText matches
                // any non-null installer name, and a null packageText throws and gives false.
                if( ipName.contains(packageText) )
                    result = true;
            }
        }
        catch(Exception e)
        {
            // nothing
        }
        
        // This is false on no match, on a null installer or on any exception.
        return result;
    }
        
    /**
     * Uses the same substring test as checkInstallerPackageName, with getInstallerPackageName
     * looked up by its single String parameter.
     */
    public boolean checkInstallerPackageNameReflection(String packageText)
    {
        // This stays false on a reflection error or a null installer.
        boolean result = false;

        try
        {
            /*
                public Method getMethod (String name, Class... parameterTypes)
                Returns a Method object that reflects the specified public member method of the class represented by this Class object. The name parameter is a String specifying the simple name of the desired method. The parameterTypes parameter is an ordered list of Class objects that represent the formal parameter types, in declared order, of the desired method. These parameter types must be class types, primitive types, interface types, array types, but may not be void type. If parameterTypes is null, it is treated as if it were an empty list.
                Parameters
                name the name of the method
                parameterTypes the list of parameters 

            */

            // Get the class of the PackageManager class
            Class cPackageManager = PackageManager.class; 

            // get the method getInstallerPackageName
            java.lang.reflect.Method mGetInstallerPackageName = cPackageManager.getMethod("getInstallerPackageName", new Class[] { String.class });

            /*
                public Object invoke (Object receiver, Object... args)
                Invokes the underlying method represented by this Method object, on the specified object with the specified parameters. Individual parameters are automatically unwrapped to match primitive formal parameters, and both primitive and reference parameters are subject to method invocation conversions as necessary.
                If the underlying method is static, the class that declared the method is initialized if it has not already been initialized.
                If the method completes normally, the value it returns is returned to the caller of invoke; if the value has a primitive type, it is first appropriately wrapped in an object. However, if the value has the type of an array of a primitive type, the elements of the array are not wrapped in objects; in other words, an array of primitive type is returned.
                If the underlying method return type is void, the invocation returns null.
                Parameters
                receiver the object the underlying method is invoked from
                args the arguments used for the method call 

            */
            
            // invoke the method
            String ipName = (String)mGetInstallerPackageName.invoke(_context.getPackageManager(), _context.getPackageName());

            // the installer package name may be null
            if( ipName != null )
            {   
                // A partial match passes here, just as in the direct variant.
                if( ipName.contains(packageText) )
                    result = true;
            }
        }
        catch(Exception e)
        {
            // nothing
        }

        // This is false on no match or on any exception.
        return result;
    }

    /**
     * Returns the raw installer name, which may be null. Exceptions are not caught here.
     */
    public String getInstallerPackageName()
    {
        return _context.getPackageManager().getInstallerPackageName(_context.getPackageName());
    }

    /**
     * Compares the hash code of the first signing certificate with the expected value.
     */
    public boolean checkPMInfoSignature(int hash)
    {
        // This stays false if the package info or signatures cannot be read.
        boolean result = false;

        try
        {
            // GET_SIGNATURES is needed, because without it the signatures field is not filled in
            // and indexing it below throws.
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
           
            // Only the first signature is checked. An empty array throws and is caught as false.
            int pmSign = packageInfo.signatures[0].hashCode();
           
            // Only an exact int match passes. Different certificates can share a hash code.
            if( pmSign == hash )
                result = true;
        }
        catch( Exception e )
        {
            // nothing
        }

        // This is false on a mismatch or on any exception.
        return result;
    }

    /**
     * Uses the same hash comparison as checkPMInfoSignature, through getPackageInfo(String, int)
     * called by reflection. The int argument is boxed by invoke.
     */
    public boolean checkPMInfoSignatureReflection(int hash)
    {
        // This stays false on any reflection error.
        boolean result = false;

        try
        {
            /*
                public Method getMethod (String name, Class... parameterTypes)
                Returns a Method object that reflects the specified public member method of the class represented by this Class object. The name parameter is a String specifying the simple name of the desired method. The parameterTypes parameter is an ordered list of Class objects that represent the formal parameter types, in declared order, of the desired method. These parameter types must be class types, primitive types, interface types, array types, but may not be void type. If parameterTypes is null, it is treated as if it were an empty list.
                Parameters
                name the name of the method
                parameterTypes the list of parameters 

            */

            // Get the class of the PackageManager class
            Class cPackageManager = PackageManager.class; 

            // get the method getPackageInfo
            java.lang.reflect.Method mGetPackageInfo = cPackageManager.getMethod("getPackageInfo", new Class[] { String.class, int.class });

            /*
                public Object invoke (Object receiver, Object... args)
                Invokes the underlying method represented by this Method object, on the specified object with the specified parameters. Individual parameters are automatically unwrapped to match primitive formal parameters, and both primitive and reference parameters are subject to method invocation conversions as necessary.
                If the underlying method is static, the class that declared the method is initialized if it has not already been initialized.
                If the method completes normally, the value it returns is returned to the caller of invoke; if the value has a primitive type, it is first appropriately wrapped in an object. However, if the value has the type of an array of a primitive type, the elements of the array are not wrapped in objects; in other words, an array of primitive type is returned.
                If the underlying method return type is void, the invocation returns null.
                Parameters
                receiver the object the underlying method is invoked from
                args the arguments used for the method call 

            */
            
            // invoke the method
            PackageInfo packageInfo = (PackageInfo)mGetPackageInfo.invoke(_context.getPackageManager(), _context.getPackageName(), PackageManager.GET_SIGNATURES);
           
            // A null package info or an empty signature array throws here and is caught.
            int pmSign = packageInfo.signatures[0].hashCode();
            
            // Only an exact hash match passes.
            if( pmSign == hash )
                result = true;
        }
        catch( Exception e )
        {
            // nothing
        }

        // This is false on a mismatch or on any exception.
        return result;
    }

    /**
     * Returns the hash code that checkPMInfoSignature compares against.
     */
    public int getPMInfoSignature()
    {
        // -1 is returned when the lookup fails. A certificate whose hash is also -1 cannot be told
        // apart from a failure.
        int result = -1;

        // Reading signatures needs the GET_SIGNATURES flag, the same as in the checks.
        try
        {
            // The flag on this call must match the one used in the checks, so that the same
            // signatures are read.
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);

            // This reads the first signature only.
            result = packageInfo.signatures[0].hashCode();
        }
        catch( Exception e )
        {
            // nothing
        }

        // The value is -1 on any exception.
        return result;
    }

    /**
     * Asks the package manager whether this app and the named package have matching signatures.
     */
    public boolean checkPMCheckSignature(String signature)
    {
        // This stays false on any exception.
        boolean result = false;

        try
        {
            // The second argument is a package name, not signature text. checkSignatures compares
            // the certificates of the two packages.
            int value = _context.getPackageManager().checkSignatures(_context.getPackageName(), signature);
            
            // 0 is SIGNATURE_MATCH. Every other result, including a mismatch or an unknown
            // package, fails.
            if( value == 0 )
                result = true;
        }
        catch( Exception e )
        {
            // nothing
        }

        // This is false unless the package manager reports a match.
        return result;       
    }

    /**
     * Uses the same test as checkPMCheckSignature, through checkSignatures(String, String) called
     * by reflection.
     */
    public boolean checkPMCheckSignatureReflection(String signature)
    {
        // This stays false on any reflection error.
        boolean result = false;

        try
        {
            /*
                public Method getMethod (String name, Class... parameterTypes)
                Returns a Method object that reflects the specified public member method of the class represented by this Class object. The name parameter is a String specifying the simple name of the desired method. The parameterTypes parameter is an ordered list of Class objects that represent the formal parameter types, in declared order, of the desired method. These parameter types must be class types, primitive types, interface types, array types, but may not be void type. If parameterTypes is null, it is treated as if it were an empty list.
                Parameters
                name the name of the method
                parameterTypes the list of parameters 

            */

            // Get the class of the PackageManager class
            Class cPackageManager = PackageManager.class; 

            // get the method checkSignatures
            java.lang.reflect.Method mCheckSignatures = cPackageManager.getMethod("checkSignatures", new Class[] { String.class, String.class });

            /*
                public Object invoke (Object receiver, Object... args)
                Invokes the underlying method represented by this Method object, on the specified object with the specified parameters. Individual parameters are automatically unwrapped to match primitive formal parameters, and both primitive and reference parameters are subject to method invocation conversions as necessary.
                If the underlying method is static, the class that declared the method is initialized if it has not already been initialized.
                If the method completes normally, the value it returns is returned to the caller of invoke; if the value has a primitive type, it is first appropriately wrapped in an object. However, if the value has the type of an array of a primitive type, the elements of the array are not wrapped in objects; in other words, an array of primitive type is returned.
                If the underlying method return type is void, the invocation returns null.
                Parameters
                receiver the object the underlying method is invoked from
                args the arguments used for the method call 

            */
            
            // invoke the method
            Integer value = (Integer)mCheckSignatures.invoke(_context.getPackageManager(), _context.getPackageName(), signature);
                       
            // Unboxing a null result throws and is caught as false.
            if( value.intValue() == 0 )
                result = true;
        }
        catch( Exception e )
        {
            // nothing
        }

        // This is false unless the result is 0.
        return result;       
    }
    
    /**
     * Returns the first signing certificate encoded as a character string.
     */
    public String getPMCheckSignature()
    {
        // An empty string is returned when the lookup fails.
        String result = "";

        try
        {
           // GET_SIGNATURES is required, or the signatures array is not filled in.
           PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);

           // Only the first signer is encoded.
           result = packageInfo.signatures[0].toCharsString();
        }
        catch( Exception e )
        {
            // nothing
        }

        // The result is empty on any exception.
        return result;       
    }
}
