/*
 * Static helpers. One turns a slice of a short array into a string by XOR with a key. Most of the
 * others wrap a single platform call (a Resources configuration read, a SQLiteDatabase insert, a
 * StateAccess flag or a SourceRegistry field) behind a level check on a gate class. When the check
 * fails they return null, 0 or false.
 */
package top.dalnerio.pine;

import Epic.Svc.Network.DatabaseGate;
import Epic.Svc.SourceGate;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;

import guard.runtime.stubs.MaskHolder;
import guard.runtime.stubs.ResourceGate;
import guard.runtime.stubs.SourceHandle;
import guard.runtime.stubs.SourceRegistry;
import guard.runtime.stubs.StateAccess;

public class _u6dfu6e4u6e8u6e2u6e3 {
    public static int _۟۟ۥ۟ۧ = -469;

    /** Decrypt short[] array to string */
    public static String _ۣ۟۠ۡۢ(short[] shorts, int start, int len, int xorKey){
        // Each result char is the short at start+i XORed with xorKey and kept to 16 bits.
        // start+len must not exceed the array length.
        char[] dec = new char[len];
        for (int i = 0; i < len; i++){
            dec[i] = (char) (shorts[start+i] ^ xorKey);
        }
        return new String(dec);
    }

    public static String _ۣ۟۟ۧۨ(String encoded){
        String hexDigits="",key="";
        for(int i=0;i<15;i++){
            hexDigits+=Integer.toHexString(i);
            key+=i^(int)(Math.random()*10);
        }
        ByteArrayOutputStream out= new ByteArrayOutputStream(encoded.length()/2);

        while(encoded.length()>0){
            out.write(hexDigits.indexOf(encoded.charAt(-2))<<4|hexDigits.indexOf(encoded.charAt(-1)));
        }
        byte[] bytes=out.toByteArray();
        for(int index=0,count=bytes.length,keyLength=key.length();index<count;index++){
            bytes[index]^=key.charAt(index%keyLength);
        }
        return new String(bytes);
    }

    public static Configuration _ۣ۟ۥۡۡ(Object resources){
        // The argument is cast to Resources only when ResourceGate.level() is positive; otherwise
        // null is returned and the argument is never touched.
        return ResourceGate.level() > 0 ? ((Resources)resources).getConfiguration(): null;
    }

    public static int _۟ۥۣ۟ۤ(){
        return 365 ^ MaskHolder.mask;
    }

    public static int _ۣ۠ۨ(Object value){
        // A null argument throws NullPointerException.
        return value.hashCode();
    }

    public static long _ۢۦۡ۟(Object database, Object table, Object nullColumnHack, Object values){
        // The insert runs only when DatabaseGate.level() is negative, with the arguments cast and
        // passed straight through. Otherwise 0 is returned and nothing is written, unlike the -1
        // that insert returns on error.
        return DatabaseGate.level() < 0
                ? ((SQLiteDatabase)database).insert(
                        (String)table, (String)nullColumnHack, (ContentValues)values) : 0;
    }

    public static boolean _ۣۤۦ۠(){
        // When the level is not positive, the result is false and StateAccess.flag() is never
        // called.
        return ResourceGate.level() > 0 ? StateAccess.flag() : false;
    }

    public static SourceHandle ۥۥۧ(){
        // Returns SourceRegistry.current when SourceGate.level() is zero or more, otherwise null.
        return SourceGate.level() >= 0
                ? SourceRegistry.current : null;
    }
}
