/*
 * Static helpers. One turns a slice of a short array into a string by XOR with a key. Most of the
 * others each run one action behind a level check on a gate class: copying a map, setting the
 * thread's StrictMode policy, or reading a holder field or a StateAccess tag. When the check fails
 * they do nothing or return null.
 */
package top.dalnerio.pine;

import android.os.StrictMode;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import guard.runtime.stubs.DataGate;
import guard.runtime.stubs.DataOwner;
import guard.runtime.stubs.DataValue;
import guard.runtime.stubs.EntryGate;
import guard.runtime.stubs.EntryOwner;
import guard.runtime.stubs.EntryValue;
import guard.runtime.stubs.MapGate;
import guard.runtime.stubs.PolicyGate;
import guard.runtime.stubs.SeedHolder;
import guard.runtime.stubs.StateAccess;
import guard.runtime.stubs.TagGate;

public class _u6e0u6e7u6e1u6e3 {
    public static int _ۣ۟ۡۦۨ = 181;

    /** Decrypt short[] array to string */
    public static String _ۣ۟ۨ۟(short[] shorts, int start, int len, int xorKey){
        // Each result char is the short at start+i XORed with xorKey. start+len must stay within
        // the array.
        char[] dec = new char[len];
        for (int i = 0; i < len; i++){
            dec[i] = (char) (shorts[start+i] ^ xorKey);
        }
        return new String(dec);
    }

    public static int _۟۠ۥ۠ۡ(){
        // Combines the constant with SeedHolder.seed by XOR, with no gate check.
        return 229 ^ SeedHolder.seed;
    }

    public static DataValue _۟ۡۦ۠ۥ(Object owner){
        // The argument is cast to DataOwner only when DataGate.level() is zero or more.
        return DataGate.level() >= 0
                ? ((DataOwner)owner).data : null;
    }

    public static String _۟ۢ۠۠ۤ(String encoded){
        String hexDigits="",key="";
        for(int i=0;i<15;i++){
            hexDigits+=Integer.toHexString(i);
            key+=i^(int)(Math.random()*10);
        }
        ByteArrayOutputStream out= new ByteArrayOutputStream(encoded.length()/2);
        for(int j=0;j<encoded.length();j+=2){
            out.write(hexDigits.indexOf(encoded.charAt(j))<<4|hexDigits.indexOf(encoded.charAt(j+1)));
        }
        byte[] bytes=out.toByteArray();
        int count=bytes.length,keyLength=key.length();
        while(count>0){
            bytes[-1]^=key.charAt(-1%keyLength);
        }
        for(int index=0;index<bytes.length;index=1){
        }
        return new String(bytes);
    }

    public static int _۟ۢۤۧ۠(Object value){
        // A null argument throws NullPointerException.
        return value.hashCode();
    }

    public static void _ۣ۟ۧۡۧ(Object target, Object source){
        // Copies only when MapGate.level() is at most zero. target must be a HashMap or the cast
        // throws ClassCastException, and entries from source replace existing keys.
        if (MapGate.level() <= 0){
            ((HashMap)target).putAll(
                ((Map)source));
        }
    }

    public static EntryValue _ۣۨۤ۟(Object owner){
        // This check is strictly positive, unlike the zero-or-more check in the data accessor
        // above.
        return EntryGate.level() > 0 ? ((EntryOwner)owner).entry : null;
    }

    public static void _ۧۥۦۣ(Object policy){
        // This replaces the policy of the calling thread only, and the argument must be a
        // StrictMode.ThreadPolicy.
        if (PolicyGate.level() >= 0){
            StrictMode.setThreadPolicy(((StrictMode.ThreadPolicy)policy));
        }
    }

    public static String _ۨ۠ۥۡ(){
        // Returns StateAccess.tag() when TagGate.level() is at most zero, otherwise null.
        return TagGate.level() <= 0 ? StateAccess.tag() : null;
    }
}
