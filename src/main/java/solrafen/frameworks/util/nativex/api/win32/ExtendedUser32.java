package solrafen.frameworks.util.nativex.api.win32;

import com.sun.jna.Callback;
import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * A specification for win32 native API
 * <p>
 * Following steps must be done for enabling graceful shutdown:
 * <ul>
 * <li>Register a new window callback with the {@link #SetWindowLongPtr(com.sun.jna.platform.win32.WinDef.HWND, int, WNDPROC)},
 * passing {@link #GWL_WNDPROC} as nIndex value.
 * <li>Listen to the {@link #WM_QUERYENDSESSION} messages in the registered window callback.
 * </ul>
 */
public interface ExtendedUser32 extends StdCallLibrary, User32 {

    BaseTSD.LONG_PTR GetWindowLongPtr(WinDef.HWND hwnd, int nIndex) throws LastErrorException;

    WinDef.LRESULT CallWindowProcW(BaseTSD.LONG_PTR defaultCallback, Pointer hWnd, WinDef.UINT uMsg, WinDef.WPARAM uParam, WinDef.LPARAM lParam);

    WinDef.LRESULT CallWindowProcW(Pointer defaultCallback, Pointer hWnd, WinDef.UINT uMsg, WinDef.WPARAM uParam, WinDef.LPARAM lParam);

    BaseTSD.LONG_PTR SetWindowLongPtr(WinDef.HWND hwnd, int nIndex, WNDPROC proc) throws LastErrorException;

    int SetWindowLong(WinDef.HWND hwnd, int nIndex, Callback proc) throws LastErrorException;

    /**
     * With SetWindowLongPtr this replaces the window procedure. The returned previous procedure
     * must be kept so CallWindowProcW can forward messages the callback does not handle.
     */
    static public final int GWL_WNDPROC = -4; // Sets a new address for the window procedure.

    static public final int WM_QUERYENDSESSION = 0x0011;

    static public final int ENDSESSION_CLOSEAPP = 0x00000001;

    static public final int ENDSESSION_CRITICAL = 0x40000000;

    /**
     * This value is negative as a Java int, so test the lParam flags with a bitwise AND, not a
     * comparison.
     */
    static public final int ENDSESSION_LOGOFF = 0x80000000;


    /**
     * Keep a strong reference to a registered callback for as long as it is installed. If JNA's
     * callback object is collected, native calls into it fail.
     */
    public static interface WNDPROC extends StdCallCallback {
        WinDef.LRESULT callback(WinDef.HWND hWnd, WinDef.UINT uMsg, WinDef.WPARAM uParam, WinDef.LPARAM lParam);
    }

    /**
     * DEFAULT_OPTIONS selects Unicode or ASCII mapping from the w32.ascii system property.
     * CallWindowProcW is named with its W suffix directly.
     */
    public static final ExtendedUser32 INSTANCE = Native.loadLibrary("user32", ExtendedUser32.class,
            W32APIOptions.DEFAULT_OPTIONS);
}
