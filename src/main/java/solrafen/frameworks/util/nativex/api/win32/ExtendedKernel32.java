/*
 * Binds kernel32 through JNA as a stdcall library with Unicode options, adding
 * SetProcessShutdownParameters to the functions declared by Kernel32, and exposes the loaded
 * binding as INSTANCE.
 */
package solrafen.frameworks.util.nativex.api.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * A specification for win32 native API
 */
public interface ExtendedKernel32 extends StdCallLibrary, Kernel32 {

    public static final ExtendedKernel32 INSTANCE = Native.loadLibrary("kernel32",
            ExtendedKernel32.class, W32APIOptions.UNICODE_OPTIONS);

    boolean SetProcessShutdownParameters(int dwLevel, int dwFlags);
}
